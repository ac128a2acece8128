/*
 * Applies the accounting module's database changes as numbered steps, and records each step in the
 * log_contab table once it succeeds, so running changes() again skips the steps already done.
 * changes() makes sure the log table exists, runs the statements from a bundled SQL resource, then
 * runs a long list of inline steps in a fixed order. Each step goes through executeSql, which asks
 * checkLog whether the id is logged, runs the statement, and calls writeLog only on success. A
 * failed step is printed and left unlogged, so the next run tries it again. Some steps pick their
 * SQL from the log state of earlier ids, and step 109 starts a background SwingWorker that may
 * open a dialog.
 */
package it.tnx.invoicex.pnota;

import gestioneFatture.Db;
import gestioneFatture.main;

import it.tnx.accessoUtenti.Utente;
import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.FileUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;

/**
 * Holds no state of its own: the log_contab table is the only record of which steps are done, so
 * step ids must stay unique and must never be reused for new statements.
 */
public class DbChanges {
	/**
	 * Steps run in the written order, and later steps rely on earlier ones: steps 70 and 72 rename
	 * the conto columns that steps 50 and 51 add, and steps 94–96 look at the log entries of steps
	 * 90–92.
	 */
	public static void changes() {
		System.out.println("inizio modifiche contab");
		// Id 1 stands for the creation of log_contab itself. When the table doesn't exist yet, the
		// lookup in checkLog throws, is caught and returns false, so the create below is
		// attempted.
		int idAggiornamento = 1;

		if (!checkLog(idAggiornamento)) {
			String sql1 = "create table log_contab (id int not null,"
					+ "descr varchar(255),data timestamp not null, PRIMARY KEY (id))";
			try {
				// The step is logged only when the create succeeds. If it fails, id 1 stays
				// unlogged and the create is tried again on the next run.
				if (Db.executeSql(sql1)) {
					writeLog(idAggiornamento, "creo tabella log_contab");
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}

		try {
			// The script is split on every semicolon, so a semicolon inside a string literal in
			// the script would cut that statement in two. If the resource can't be read, readfrom
			// returns null, split returns null, and the loop's NullPointerException reaches the
			// catch below, which shows it in a dialog.
			String sqlall = readfrom("/it/tnx/invoicex/pnota/agg1.sql");
			String[] qs = StringUtils.split(sqlall, ";");
			// Pieces take ids from 2 upward in script order, so the third piece is step 4. The
			// counter moves on even when a piece fails, so each id stays tied to a position in the
			// script. New statements must therefore be appended, and the script must stay at 48
			// pieces or fewer, because inline steps start at id 50.
			int i = 2;
			for (String sql : qs) {
				// The logged description is "agg1.sql-" plus the id, for example "agg1.sql-5" for
				// the fourth piece.
				DbChanges.executeSql(i, sql, "agg1.sql-" + i);
				i++;
			}
		} catch (Exception e) {
			SwingUtils.showExceptionMessage(main.getPadreFrame(), e);
			e.printStackTrace();
		}

		// Steps 50 and 51 add a single conto column. On a fresh database steps 70 and 72 then
		// rename it to conto_ven.
		DbChanges.executeSql(50, "alter table articoli add column conto varchar(50) NULL", "");
		DbChanges.executeSql(51, "alter table clie_forn add column conto varchar(50) NULL", "");

		// On MySQL, ts fills itself on insert and refreshes on every update of the row.
		// ts_gen_totali starts null.
		DbChanges.executeSql(52, "alter table righ_fatt add column `ts` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP","");
		DbChanges.executeSql(53, "alter table righ_fatt add column `ts_gen_totali` TIMESTAMP NULL DEFAULT NULL","");
		DbChanges.executeSql(54, "alter table righ_fatt add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(55, "alter table righ_fatt_acquisto add column `ts` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP","");
		DbChanges.executeSql(56, "alter table righ_fatt_acquisto add column `ts_gen_totali` TIMESTAMP NULL DEFAULT NULL","");
		DbChanges.executeSql(57, "alter table righ_fatt_acquisto add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(58, "alter table test_fatt add column `ts` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP","");
		DbChanges.executeSql(59, "alter table test_fatt add column `ts_gen_totali` TIMESTAMP NULL DEFAULT NULL","");
		DbChanges.executeSql(60, "alter table test_fatt add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(61, "alter table test_fatt_acquisto add column `ts` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP","");
		DbChanges.executeSql(62, "alter table test_fatt_acquisto add column `ts_gen_totali` TIMESTAMP NULL DEFAULT NULL","");
		DbChanges.executeSql(63, "alter table test_fatt_acquisto add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		// Both tables use the primary key (id_padre, codice_iva), so each parent id holds at most
		// one row per codice_iva value.
		DbChanges.executeSql(64, "CREATE TABLE `test_fatt_acquisto_iva` (`id_padre` INT(10) UNSIGNED NOT NULL DEFAULT '0',`codice_iva` CHAR(3) NOT NULL DEFAULT '',`perc_iva` DECIMAL(5,2) NOT NULL DEFAULT '0.00',`imponibile` DECIMAL(15,5) NOT NULL DEFAULT '0.00000',`iva` DECIMAL(15,5) NOT NULL DEFAULT '0.00000',`totale` DECIMAL(15,5) NOT NULL DEFAULT '0.00000',PRIMARY KEY (`id_padre`, `codice_iva`))" ,"" );
		DbChanges.executeSql(65, "CREATE TABLE `test_fatt_iva` (`id_padre` INT(10) UNSIGNED NOT NULL DEFAULT '0',`codice_iva` CHAR(3) NOT NULL DEFAULT '',`perc_iva` DECIMAL(5,2) NOT NULL DEFAULT '0.00',`imponibile` DECIMAL(15,5) NOT NULL DEFAULT '0.00000',`iva` DECIMAL(15,5) NOT NULL DEFAULT '0.00000',`totale` DECIMAL(15,5) NOT NULL DEFAULT '0.00000',PRIMARY KEY (`id_padre`, `codice_iva`))" ,"" );

		//controlla struttura
		if (!checkLog(66)) {
			// Step 66 is logged directly with writeLog after the block, whatever the structure
			// checks return, so the block runs once. For each row table, a false result from
			// checkTableStructure against its _temp twin drops the twin and rebuilds it from the
			// source, so the twin gets the columns added by steps 52–63.
			if( !Db.checkTableStructure("righ_ddt", "righ_ddt_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_ddt_temp");
				Db.duplicateTableStructure("righ_ddt", "righ_ddt_temp", true);
			}			
			if( !Db.checkTableStructure("righ_ddt_acquisto", "righ_ddt_acquisto_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_ddt_acquisto_temp");
				Db.duplicateTableStructure("righ_ddt_acquisto", "righ_ddt_acquisto_temp", true);
			}			
			if( !Db.checkTableStructure("righ_fatt", "righ_fatt_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_fatt_temp");
				Db.duplicateTableStructure("righ_fatt", "righ_fatt_temp", true);
			}			
			if( !Db.checkTableStructure("righ_fatt_acquisto", "righ_fatt_acquisto_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_fatt_acquisto_temp");
				Db.duplicateTableStructure("righ_fatt_acquisto", "righ_fatt_acquisto_temp", true);
			}			
			if( !Db.checkTableStructure("righ_ordi", "righ_ordi_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_ordi_temp");
				Db.duplicateTableStructure("righ_ordi", "righ_ordi_temp", true);
			}			
			if( !Db.checkTableStructure("righ_ordi_acquisto", "righ_ordi_acquisto_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_ordi_acquisto_temp");
				Db.duplicateTableStructure("righ_ordi_acquisto", "righ_ordi_acquisto_temp", true);
			}			

			writeLog(66, "struttura_temp");
		}
		
		//conti
		DbChanges.executeSql(70, "alter table articoli change column conto conto_ven varchar(50) NULL", "");
		// Steps 70–73 rename the conto column to conto_ven and add conto_acq. If step 50 or 51
		// never succeeded, the rename fails and stays unlogged, so it is retried on each run.
		DbChanges.executeSql(71, "alter table articoli add column conto_acq varchar(50) NULL", "");
		DbChanges.executeSql(72, "alter table clie_forn change column conto conto_ven varchar(50) NULL", "");
		DbChanges.executeSql(73, "alter table clie_forn add column conto_acq varchar(50) NULL", "");

		DbChanges.executeSql(74, "update pn_conti set descrizione = 'IVA c/erario', richiesta_iva = '' where id = '02.30.011'", "");
		
		// The block runs only while step 75 is unlogged. After privilege 19 is created and granted
		// to roles 1 and 2, the current user is reloaded so its permissions include the new
		// privilege.
		if (!checkLog(75)) {
			//aggiungo diritto gestione contabilità
			DbChanges.executeSql(75, "INSERT INTO accessi_tipi_permessi SET id = 19, descrizione = 'Gestione Contabilit\u00e0'",  "Aggiungo voci iniziali su gestione privilegi");	
			DbChanges.executeSql(76, "INSERT INTO accessi_ruoli_permessi (`id_role`, `id_privilegio`, `lettura`, `scrittura`, `cancella`) VALUES ( 1, 19, 1, 1, 1);",  "gestione utenti");
			DbChanges.executeSql(77, "INSERT INTO `accessi_ruoli_permessi` (`id_role`, `id_privilegio`, `lettura`, `scrittura`, `cancella`) VALUES ( 2, 19, 1, 1, 1);",  "gestione utenti");
			// Without a logged-in user with an id there is nothing to reload, so only a message is
			// printed.
			if (main.utente != null && main.utente.getIdUtente() != null) {
				main.utente = new Utente(main.utente.getIdUtente());	
			} else {
				System.out.println("contab: problema nell'aggiornamento dell'utente");
			}
		}
		
		DbChanges.executeSql(78, "alter table clie_forn add column conto_cp_ven varchar(50) NULL", "");
		DbChanges.executeSql(79, "alter table clie_forn add column conto_cp_acq varchar(50) NULL", "");
		
		DbChanges.executeSql(80, "alter table test_ddt add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(81, "alter table test_ddt_acquisto add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(82, "alter table test_ordi add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(83, "alter table test_ordi_acquisto add column `conto` VARCHAR(50) NULL DEFAULT NULL","");		

		DbChanges.executeSql(84, "alter table righ_ddt add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(85, "alter table righ_ddt_acquisto add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(86, "alter table righ_ordi add column `conto` VARCHAR(50) NULL DEFAULT NULL","");
		DbChanges.executeSql(87, "alter table righ_ordi_acquisto add column `conto` VARCHAR(50) NULL DEFAULT NULL","");

		// Step 88 repeats the step-66 check for the ddt and order row tables. Step 66 ran before
		// steps 84–87 added conto to them, so their _temp twins need rebuilding again.
		if (!checkLog(88)) {
			if( !Db.checkTableStructure("righ_ddt", "righ_ddt_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_ddt_temp");
				Db.duplicateTableStructure("righ_ddt", "righ_ddt_temp", true);
			}			
			if( !Db.checkTableStructure("righ_ddt_acquisto", "righ_ddt_acquisto_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_ddt_acquisto_temp");
				Db.duplicateTableStructure("righ_ddt_acquisto", "righ_ddt_acquisto_temp", true);
			}			
			if( !Db.checkTableStructure("righ_ordi", "righ_ordi_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_ordi_temp");
				Db.duplicateTableStructure("righ_ordi", "righ_ordi_temp", true);
			}			
			if( !Db.checkTableStructure("righ_ordi_acquisto", "righ_ordi_acquisto_temp", true) ) {
				Db.executeSql("DROP TABLE IF EXISTS righ_ordi_acquisto_temp");
				Db.duplicateTableStructure("righ_ordi_acquisto", "righ_ordi_acquisto_temp", true);
			}			
			writeLog(88, "struttura_temp");
		}		

		//aggiungo altri proventi per spese incasso ecc.
		DbChanges.executeSql(89, "insert into pn_conti set id = '05.05', descrizione = 'ALTRI PROVENTI', id_padre = '05', livello = 2, ha_figli = 1, tipo = 'RIC'", "conti standard spese trasporto e incasso");
		// Account 05.05, inserted by step 89, is created as a level-2 parent with ha_figli = 1.
		// Steps 90 and 91 add level-3 children under it, and step 92 adds a child under 04.02.
		DbChanges.executeSql(90, "insert into pn_conti set id = '05.05.001', descrizione = 'Recupero spese incasso', id_padre = '05.05', livello = 3, ha_figli = 0, tipo = 'RIC'", "conti standard spese trasporto e incasso");
		DbChanges.executeSql(91, "insert into pn_conti set id = '05.05.002', descrizione = 'Recupero spese trasporto', id_padre = '05.05', livello = 3, ha_figli = 0, tipo = 'RIC'", "conti standard spese trasporto e incasso");
		DbChanges.executeSql(92, "insert into pn_conti set id = '04.02.002', descrizione = 'Spese incasso acquisti', id_padre = '04.02', livello = 3, ha_figli = 0, tipo = 'COS'", "conti standard spese trasporto e incasso");
		
		DbChanges.executeSql(93, "insert into pn_conti_standard set id = 'ACQ-TRA', descrizione = 'COSTO PER SPESE DI TRASPORTO', id_conto = '04.02.001', ordine = 200", "conti standard spese trasporto e incasso");
		
		// Each standard account points to its account only if the step that inserted that account
		// is logged: 94 depends on 91, 95 on 92, and 96 on 90. For example, if insert 91 failed,
		// RIC-TRA is stored with id_conto null.
		if (checkLog(91)) {
			DbChanges.executeSql(94, "insert into pn_conti_standard set id = 'RIC-TRA', descrizione = 'RECUPERO SPESE DI TRASPORTO', id_conto = '05.05.002', ordine = 300", "conti standard spese trasporto e incasso");		
		} else {
			DbChanges.executeSql(94, "insert into pn_conti_standard set id = 'RIC-TRA', descrizione = 'RECUPERO SPESE DI TRASPORTO', id_conto = null, ordine = 300", "conti standard spese trasporto e incasso");
		}
		if (checkLog(92)) {
			DbChanges.executeSql(95, "insert into pn_conti_standard set id = 'ACQ-INC', descrizione = 'COSTO PER SPESE DI INCASSO', id_conto = '04.02.002', ordine = 210", "conti standard spese trasporto e incasso");		
		} else {
			DbChanges.executeSql(95, "insert into pn_conti_standard set id = 'ACQ-INC', descrizione = 'COSTO PER SPESE DI INCASSO', id_conto = null, ordine = 210", "conti standard spese trasporto e incasso");
		}
		if (checkLog(90)) {
			DbChanges.executeSql(96, "insert into pn_conti_standard set id = 'RIC-INC', descrizione = 'RECUPERO SPESE DI INCASSO', id_conto = '05.05.001', ordine = 310", "conti standard spese trasporto e incasso");
		} else {
			DbChanges.executeSql(96, "insert into pn_conti_standard set id = 'RIC-INC', descrizione = 'RECUPERO SPESE DI INCASSO', id_conto = null, ordine = 310", "conti standard spese trasporto e incasso");
		}
		if (!checkLog(89)) {
			// Steps 89–92 are marked done even when their inserts failed, so those inserts are
			// never tried again. Error printing is turned off for these writes.
			writeLog(89, "scrivo comunuqe log", false);
		}
		if (!checkLog(90)) {
			writeLog(90, "scrivo comunuqe log", false);
		}
		if (!checkLog(91)) {
			writeLog(91, "scrivo comunuqe log", false);
		}
		if (!checkLog(92)) {
			writeLog(92, "scrivo comunuqe log", false);
		}
		
		// Steps 100 and 101 set the descriptions again, whichever branch of steps 95 and 96
		// created the rows.
		DbChanges.executeSql(100, "update pn_conti_standard set descrizione = 'COSTO PER SPESE DI INCASSO' where id = 'ACQ-INC'", "conti standard spese trasporto e incasso");
		DbChanges.executeSql(101, "update pn_conti_standard set descrizione = 'RECUPERO SPESE DI INCASSO' where id = 'RIC-INC'", "conti standard spese trasporto e incasso");
		
		
		//vedo se le tabelle esistono e aggiorno solo se presenti
		boolean tipi_ritenute = false;
		try {
			// Any error from existTable is ignored and counts as the table being absent. The flags
			// gate steps 102–103 and 105–108, which stay unlogged while a table is missing, so
			// they run on a later start once the table exists.
			if (DbUtils.existTable(Db.getConn(), "tipi_ritenuta")) {
				tipi_ritenute = true;
			}
		} catch (Exception e) {
		}
		
		boolean tipi_rivalsa = false;
		try {
			if (DbUtils.existTable(Db.getConn(), "tipi_rivalsa")) {
				tipi_rivalsa = true;
			}
		} catch (Exception e) {
		}
		
		
		//conti ritenute
		if (tipi_ritenute) {
			DbChanges.executeSql(102, "alter table tipi_ritenuta add column `conto` VARCHAR(50) NULL DEFAULT NULL", "");
		}
		if (tipi_rivalsa) {
			DbChanges.executeSql(103, "alter table tipi_rivalsa add column `conto` VARCHAR(50) NULL DEFAULT NULL", "");
		}
		
		// The foreign key cascades on update and on delete, so deleting an account from pn_conti
		// also deletes the pn_conti_standard_extra rows that point to it.
		DbChanges.executeSql(104, "CREATE TABLE `pn_conti_standard_extra` (\n" +
				"\t`id` VARCHAR(50) NOT NULL,\n" +
				"\t`descrizione` VARCHAR(250) NULL DEFAULT NULL,\n" +
				"\t`id_conto` VARCHAR(50) NULL DEFAULT NULL,\n" +
				"\t`ts` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n" +
				"\t`id_utente` INT(10) NULL DEFAULT NULL,\n" +
				"\t`ordine` INT(10) NULL DEFAULT NULL,\n" +
				"\tPRIMARY KEY (`id`),\n" +
				"\tINDEX `FK_pn_conti_standard_pn_conti_extra` (`id_conto`),\n" +
				"\tCONSTRAINT `FK_pn_conti_standard_pn_conti_extra` FOREIGN KEY (`id_conto`) REFERENCES `pn_conti` (`id`) ON UPDATE CASCADE ON DELETE CASCADE\n" +
				")\n" +
				"ENGINE=InnoDB;\n", "conti standard ritenute e rivalse");
		
		if (tipi_ritenute) {
			// Steps 105–108 repeat the pattern of steps 70–71: they rename the conto column added
			// by step 102 or 103 to conto_ven, then add conto_acq.
			DbChanges.executeSql(105, "ALTER TABLE tipi_ritenuta CHANGE COLUMN conto conto_ven VARCHAR(50) NULL DEFAULT NULL", "");
			DbChanges.executeSql(106, "alter table tipi_ritenuta add column conto_acq VARCHAR(50) NULL DEFAULT NULL", "");
		}
		if (tipi_rivalsa) {
			DbChanges.executeSql(107, "ALTER TABLE tipi_rivalsa CHANGE COLUMN conto conto_ven VARCHAR(50) NULL DEFAULT NULL", "");
			DbChanges.executeSql(108, "alter table tipi_rivalsa add column conto_acq VARCHAR(50) NULL DEFAULT NULL", "");
		}
		
		//controllo fatture registrate con sconti di testata, ritenute o rivalse
		if (!checkLog(109)) {
			// Step 109 runs off the event thread. doInBackground lists the sale and purchase
			// invoices that have a registration and a nonzero header discount, ritenuta or
			// rivalsa, logs step 109, and returns the text. done() then decides on the event
			// thread whether to show it.
			final SwingWorker w = new SwingWorker() {

				@Override
				protected Object doInBackground() throws Exception {
					
					String sql = "select c.ragione_sociale, t.id as tid, t.serie as tserie, t.numero as tnumero, t.anno as tanno, t.cliente, t.data as tdata, r.id as rid, r.numero as rnumero, r.data as rdata from test_fatt t join pn_registrazioni r on t.id = r.id_test_fatt\n" +
							" left join clie_forn c on t.cliente = c.codice " +						
							" where IFNULL(t.sconto1,0) != 0\n" +
							" or IFNULL(t.sconto2,0) != 0\n" +
							" or IFNULL(t.sconto3,0) != 0\n" +
							" or IFNULL(totale_ritenuta,0) != 0 \n" +
							" or IFNULL(totaleRivalsa,0) != 0 order by t.serie, t.numero";
					System.out.println("sql = " + sql);
					
					// Each row adds one line with series and number, invoice date, registration
					// number and registration date. If building a line throws, the error is
					// printed and that row is skipped.
					List<Map> list = DbUtils.getListMap(Db.getConn(), sql);
					String msg = null;
					// msg stays null unless a query returns rows, and done() reads a null result
					// as "nothing to show".
					if (list != null && list.size() > 0) {
						msg = "";
						for(Map m : list) {
							try {
								msg += "Fattura vendita " + m.get("tserie") + m.get("tnumero") + " del " + DateUtils.formatDateIta((Date) m.get("tdata")) +
										" registrazione num. " + m.get("rnumero") + " del " + DateUtils.formatDateIta((Date) m.get("rdata")) + "\n";
							} catch (Exception e) {
								e.printStackTrace();
							}	
						}
					}
					
					sql = "select c.ragione_sociale, t.id as tid, t.serie as tserie, t.numero as tnumero, t.anno as tanno, t.fornitore, t.data as tdata, r.id as rid, r.numero as rnumero, r.data as rdata from test_fatt_acquisto t join pn_registrazioni r on t.id = r.id_test_fatt_acquisto\n" +
							" left join clie_forn c on t.fornitore = c.codice " +						
							" where IFNULL(t.sconto1,0) != 0\n" +
							" or IFNULL(t.sconto2,0) != 0\n" +
							" or IFNULL(t.sconto3,0) != 0\n" +
							" or IFNULL(totale_ritenuta,0) != 0 \n" +
							" or IFNULL(totaleRivalsa,0) != 0 order by t.serie, t.numero";
					System.out.println("sql = " + sql);
					
					list = DbUtils.getListMap(Db.getConn(), sql);
					
					if (list != null && list.size() > 0) {
						if (msg == null) {
							msg = "";
						}
						for(Map m : list) {
							try {
								msg += "Fattura acquisto " + m.get("tserie") + m.get("tnumero") + " del " + DateUtils.formatDateIta((Date) m.get("tdata")) +
										" registrazione num. " + m.get("rnumero") + " del " + DateUtils.formatDateIta((Date) m.get("rdata")) + "\n";
							} catch (Exception e) {
								e.printStackTrace();
							}
						}				
					}

					// Step 109 is logged after both queries, even when no rows were found. If a
					// query throws first, the step stays unlogged and the check runs again on the
					// next start.
					DbChanges.writeLog(109, "check fatture con ritenute e sconti a importo o sconti di testata");
					return msg;
				}
				
				@Override
				protected void done() {
					// get() returns the text built by doInBackground, or throws if the background
					// work failed. That exception is caught and printed below.
					try {
						if (get() != null) {
							// The ini key check109dialog turns the dialog off; it is shown when
							// the key is absent.
							if (main.fileIni.getValueBoolean("plugin_contabilita", "check109dialog", true)) {
								//controlla in base alla data di partenza la data di avviso
								Integer rnd = null;
								if (main.fileIni.getValue("plugin_contabilita", "check109rnd", null) == null) {
									// nextDouble()*7, cast to int, gives a whole delay of 0 to 6
									// days. The value is saved in the ini so every later run uses
									// the same delay.
									rnd = (int) (new Random().nextDouble() * 7);
									System.out.println("rnd = " + rnd);
									main.fileIni.setValue("plugin_contabilita", "check109rnd", rnd);
								} else {
									rnd = cu.toInteger0(main.fileIni.getValue("plugin_contabilita", "check109rnd", "3"));
								}
								//data di partenza più un ritardo casuale in giorni
								Date partenza = DateUtils.getDate(2013, 9, 25);
								// The dialog appears only once today is later than the start date
								// plus rnd days. For example, with rnd 4 it first appears after
								// the fourth day past the start.
								Calendar cal = Calendar.getInstance();
								cal.setTime(partenza);
								cal.add(Calendar.DAY_OF_YEAR, rnd);
								Date oggi = new Date();
								System.out.println("cal check109 = " + cal.getTime());
								//è passato il giorno di partenza?
								if(cal.getTime().before(oggi)) {
									JDialogProblemaRegistrazioni dialog = new JDialogProblemaRegistrazioni(main.getPadreFrame(), true);
									String msg = (String) get();
									//limita la lunghezza del messaggio
									if (msg.length() > 1000) {
										// The text is cut to 1000 characters before newlines
										// become <br>, so the limit counts the raw text. Then it
										// is wrapped in html tags for the dialog's message.
										msg = msg.substring(0, 1000) + "...";
									}
									msg = StringUtils.replace(msg, "\n", "<br>");
									msg = "<html>" + msg + "</html>";
									dialog.msg.setText(msg);
									
									// The dialog was built modal, so setVisible blocks in done()
									// until the user closes it. A null location centres it on the
									// screen.
									dialog.pack();
									dialog.setLocationRelativeTo(null);
									dialog.setVisible(true);	
								}
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			w.execute();
		}
		
		
		//causali iva nc e nf
		executeSql(110, "insert into pn_causali set id = 'NC', descrizione = 'Nota di credito a cliente', richiesta_codice_iva = 1", "altre causali nc");
		executeSql(111, "insert into pn_causali set id = 'NF', descrizione = 'Nota di credito da fornitore', richiesta_codice_iva = 1", "altre causali nf");
		
		//tolgo il cliente 0 dalle righe su conti che non lo richiedono
		executeSql(112, "update pn_registrazioni_righe r\n" +
				" join pn_conti c on r.conto = c.id\n" +
				" set r.clifor = null\n" +
				" where clifor = 0\n" +
				" and IFNULL(c.richiesta_clifor, 'N') != 'S'", "sistemo clienti 0");
		
		//conto iva split payment
		executeSql(113, "insert into pn_conti set id = '02.30.030', descrizione = 'IVA c/split payment', id_padre = '02.30', livello = 3, ha_figli = 0, tipo = 'PAS'", "conto per iva split");
		// Same rule as steps 94-96: IVA-SPL is linked to 02.30.030 only if step 113 was logged.
		if (checkLog(113)) {
			executeSql(114, "insert into pn_conti_standard set id = 'IVA-SPL', descrizione = 'RECUPERO SPESE DI TRASPORTO', id_conto = '02.30.030', ordine = 55", "conti standard spese trasporto e incasso");
		} else {
			executeSql(114, "insert into pn_conti_standard set id = 'IVA-SPL', descrizione = 'RECUPERO SPESE DI TRASPORTO', id_conto = null, ordine = 55", "conti standard spese trasporto e incasso");
		}
		// Steps 115 and 116 recreate the foreign key on pn_conti_standard with ON DELETE RESTRICT,
		// so an account referenced by a standard account can't be deleted. They are separate
		// steps, so step 116 runs even if step 115 failed.
		executeSql(115, "ALTER TABLE `pn_conti_standard`\tDROP FOREIGN KEY `FK_pn_conti_standard_pn_conti`", "fk conti std");
		executeSql(116, "ALTER TABLE `pn_conti_standard`\tADD CONSTRAINT `FK_pn_conti_standard_pn_conti` FOREIGN KEY (`id_conto`) REFERENCES `pn_conti` (`id`) ON UPDATE CASCADE ON DELETE RESTRICT", "fk std");
		// Sets the final IVA-SPL description whichever branch of step 114 inserted the row.
		executeSql(117, "update pn_conti_standard set descrizione = 'IVA SPLIT PAYMENT' where id = 'IVA-SPL'", "iv split desc sbagliata");
		
		System.out.println("fine modifiche contab");
	}

	/**
	 * Returns true only when a row with this id exists. Any error, including a missing log_contab
	 * table, counts as "not logged", so the step gets run.
	 */
	private static boolean checkLog(int id) {
		try {
			if (!DbUtils.containRows(Db.getConn(), "select * from log_contab where id = " + id)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}
	}

	//di default stampa l'eventuale errore
	private static boolean writeLog(int id, String desc) {
		return writeLog(id, desc, true);
	}
	/**
	 * Only id and descr are written. The primary key on id makes a second insert of the same id
	 * throw, and this method then returns false.
	 */
	private static boolean writeLog(int id, String desc, boolean printerr) {
		try {
			Db.executeSql("insert into log_contab (id,descr) values (" + id + "," 
					+ Db.pc(desc,"VARCHAR") + ")");
			return true;
		} catch (Exception err) {
			if (printerr) {
				err.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Returns true when the step was already logged or ran now, and false only when Db.executeSql
	 * reports failure, which leaves the step to retry. The result of writeLog isn't checked, so a
	 * step that ran but couldn't be logged still returns true and runs again on the next start.
	 */
	private static boolean executeSql(int id, String sql, String desc) {
		if (!checkLog(id)) {
			if (!Db.executeSql(sql)) {
				System.out.println("error in DbChanges id=" + id);
				System.out.println("error in DbChanges sql=" + sql);
				return false;
			} else {
				writeLog(id, desc);
			}
			System.out.println("ok DbChanges id=" + id);
			System.out.println("ok DbChanges sql=" + sql);
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Runs each element, converted with String.valueOf, in order and stops at the first failure.
	 * The id is logged only when every element succeeds, so a partly applied list runs again in
	 * full.
	 */
	private static boolean executeSql(int id, Vector sql, String desc) {
		boolean ok = true;
		if (!checkLog(id)) {
			for (int i = 0; i < sql.size(); i++) {
				if (!Db.executeSql(String.valueOf(sql.get(i)))) {
					ok = false;
					break;
				}
			}
			if (ok) {
				writeLog(id, desc);
				return true;
			} else {
				return false;
			}
		} else
			return true;
	}

	/**
	 * The leading slash makes the path absolute on the classpath. Returns the whole resource as
	 * text, or null on any error, and ignores errors raised while closing the stream.
	 */
	public static String readfrom(String path) {
		InputStream is = null;
		try {
			is = DbChanges.class.getResourceAsStream(path);
			String result = FileUtils.readContent(is);
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

	}
}
