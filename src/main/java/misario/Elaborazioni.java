/*
 * Turns chart-of-accounts levels and journal entries into two-sided balance sheet tables, and
 * provides a main that starts a desktop test window for the journal frames. main loads the ini
 * settings, applies database changes, updates accounts, resets purchase invoice totals, opens the
 * generation and registration frames, and then initialises the registration frame on a background
 * thread with its own MySQL connection. preparaBilancio walks level 1, 2 and 3 accounts of one
 * type and writes rows under the "sx_" or "dx_" key prefix; it returns a row cursor and a running
 * total, so the other side or another type can be appended by a second call.
 * preparaBilancioSpostamenti and preparaBilancioFiltraZero reshape such a table, and debugBilancio
 * prints it. The preparaBilancioRiga overloads insert single rows into pn_temp_bilancio.
 */
package misario;

import com.lowagie.text.DocumentException;

import gestioneFatture.MenuFrame;
import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.Util;
import it.tnx.accessoUtenti.Utente;
import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.invoicex.pnota.JInternalFrameGenerazioneRegistrazioni;
import it.tnx.invoicex.pnota.JInternalFrameRegistrazione;
import it.tnx.invoicex.pnota.PNCache;
import it.tnx.invoicex.pnota.PNUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.UIManager;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.lang.StringUtils;

public class Elaborazioni {

	public static void main(String[] args) throws FileNotFoundException, DocumentException, IOException, JRException, Exception {

		System.setProperty("log4j.debug", "");
		System.setProperty("log4j.configuration", "null");

		main.debug = true;

		try {

			File fwd = new File("./");
			try {
				// The trailing separator lets the parameter file name be appended directly when
				// realFileName is built below.
				main.wd = fwd.getCanonicalPath() + File.separator;
			} catch (Exception e) {
				e.printStackTrace();
			}	
			
			main.paramProp = "param_prop_blank_prima_nota.txt";
			main.fileIni = new iniFileProp();
			main.fileIni.realFileName = main.wd + main.paramProp;
			
			
			
			// realFileName must already be set, because loadIni reads the file it names.
			main.loadIni();

			main.utente = new Utente(1);
			it.tnx.invoicex.pnota.DbChanges.changes();
			
				main.pluginRitenute = true;

			PNUtil pnu = new PNUtil();
			// The statements collected in pnu.sqls by this call are run against the shared
			// connection on the next line.
			pnu.aggiornaConti2(null, 0);

			DbUtils.tryExecQuery(Db.getConn(), pnu.sqls);

			System.out.println("maxlivello:"+PNUtil.getMaxLivello());


			//creazione della finestra di dialogo
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			final JFrame mainframe = new JFrame();
			
			main.padre_frame = new MenuFrame();
			
			JDesktopPane desk = new JDesktopPane();
			mainframe.getContentPane().add(desk);
		
		/*aggiorna   	*/
			{
				String sql = "update test_fatt_acquisto t set t.ts_gen_totali = null";
				dbu.tryExecQuery(Db.getConn(), sql);
				sql = "delete from test_fatt_acquisto_iva";
				dbu.tryExecQuery(Db.getConn(), sql);
				sql = "delete from test_fatt_acquisto_iva_ded";
				dbu.tryExecQuery(Db.getConn(), sql);
			}
			

			final JInternalFrameGenerazioneRegistrazioni gen = new JInternalFrameGenerazioneRegistrazioni();
			gen.setBounds(0,0,700,500);
			gen.setVisible(true);
			// Both bounds are the same day, so the generation range covers a single day, with the
			// sales option unchecked.
			gen.dal.setDate(DateUtils.getOnlyDate(2017, 1, 26));
			gen.al.setDate(DateUtils.getOnlyDate(2017, 1, 26));
			gen.vendita.setSelected(false);

			desk.add(gen);
						
			final JInternalFrameRegistrazione frame = new JInternalFrameRegistrazione();
			frame.setBounds(10,10,900,700);
			frame.setVisible(true);
			
			desk.add(frame);
			
			
			mainframe.setSize(1000,800);
			mainframe.setLocationRelativeTo(null);
	
			mainframe.setVisible(true);

			// Opens a fresh MySQL connection from the ini "db" section and replaces the shared
			// Db.conn before frame.init(). Init therefore runs off the Swing event thread, after
			// the window is shown. Failures are only printed.
			Thread t = new Thread("init registrazioni") { 
				public void run() { 
					try {
						Connection conn = DbUtils.getMysqlJdbcConn(
								main.fileIni.getValue("db", "server"),
								main.fileIni.getValue("db", "nome_database"),
								main.fileIni.getValue("db", "user"),
								main.fileIni.getValue("db", "pwd")
								);

						Db.conn = conn;
						frame.init(); 
					} catch (Exception e) {
						e.printStackTrace();
					} 
				} 
			};
			t.start();
			
			// Closing the main window ends the JVM, which also ends the init thread if it is still
			// running.
			mainframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * Usare prima preparaBilancio
	 */
	public static void debugBilancio(List<Map> tab) {
		
		System.out.println("----------------------------------------------------------------------------------------------------");

		// Each row prints the left half, then the right half: code padded to 10, description cut
		// and padded to 30, and amount padded to 10.
		for (Map m : tab) {
			System.out.print(StringUtils.rightPad(cu.toString(m.get("sx_conto")),10));
			System.out.print(StringUtils.rightPad(StringUtils.left(cu.toString(m.get("sx_des")),30),30));
			System.out.print(StringUtils.rightPad(cu.toString(m.get("sx_importo")),10));
			System.out.print(" | ");
			System.out.print(StringUtils.rightPad(cu.toString(m.get("dx_conto")),10));
			System.out.print(StringUtils.rightPad(StringUtils.left(cu.toString(m.get("dx_des")),30),30));
			System.out.print(StringUtils.rightPad(cu.toString(m.get("dx_importo")),10));
			System.out.println("");
		}

	
		System.out.println("----------------------------------------------------------------------------------------------------");

	}

	/**
	 * Passes the next 1-based row index and the running total from one preparaBilancio call to the
	 * next.
	 */
	public static class DatiPreparaBilancio {
		public Integer riga;
		public Double totale;
	}
	
	/**
	 * Chooses which rows preparaBilancio writes: level-2 headings plus accounts, headings plus
	 * per-customer or per-supplier detail, or only final accounts with a non-zero balance.
	 */
	public static enum MODO {
		TUTTI_I_LIVELLI,
		TUTTI_I_LIVELLI_DETTAGLI_CLIFOR,
		SOLO_CONTI_FINALI
	}

	/**
	 * lato is the key prefix for the side being filled; only "sx_", matched case-insensitively,
	 * reverses the sign. riga counts from 1 and tab grows as needed. When dati is given, row
	 * numbering and the total continue from it; otherwise they start at 1 and 0.
	 */
	public static DatiPreparaBilancio preparaBilancio(Connection conn, String tipo, String lato, List<Map> tab, Date dal, Date al, DatiPreparaBilancio dati, MODO modo, boolean escludi_chiusure) throws Exception {

		Integer riga = 1;
		double tot = 0d;
		
		if (dati != null) {
			riga = dati.riga; 
			tot = dati.totale;
		}
		
		
		// Only level-1 and level-2 accounts flagged ha_figli = 1 are walked; level-3 accounts are
		// read with no such filter.
		String sql = "select * from pn_conti where tipo = " + Db.pcs(tipo)+ " and livello = 1 and ha_figli = 1 order by id";
		List<Map> list1 = DbUtils.getListMap(conn, sql);

		for (Map m : list1) {
			String gruppo = cu.toString(m.get("id"));
			String des = cu.toString(m.get("descrizione"));
			if (main.debug) System.out.println("gruppo "+gruppo);


			String sql2 = "select * from pn_conti where tipo = " + Db.pcs(tipo)+ " and livello = 2 and ha_figli = 1 and id_padre = "+Db.pcs(gruppo)+" order by id";
			List<Map> list2 = DbUtils.getListMap(conn, sql2);
			for (Map m2 : list2) {
				String sottogruppo = cu.toString(m2.get("id"));
				des = cu.toString(m2.get("descrizione"));
				
				if (main.debug) System.out.println("   sotto gruppo "+sottogruppo);

				// Heading rows get only a code and a description and no amount key, so they add
				// nothing to tot.
				if (  ((modo == MODO.TUTTI_I_LIVELLI) || ((modo == MODO.TUTTI_I_LIVELLI_DETTAGLI_CLIFOR))) ) {
					// Pads tab with empty maps until index riga-1 exists, e.g. size 3 and riga 6
					// adds 3 maps.
					if (tab.size() < riga) {
						int diff = riga - tab.size();
						for (int i=1; i<=diff; i++) tab.add(new HashMap());
					}
					tab.get(riga-1).put(lato+"conto", sottogruppo);
					tab.get(riga-1).put(lato+"des", des);
					riga++;
				}

				boolean groupClifor = false;

				// groupClifor is always set in TUTTI_I_LIVELLI_DETTAGLI_CLIFOR, and in
				// SOLO_CONTI_FINALI only for types ATT and PAS. The query then groups per clifor
				// and joins clie_forn for the name.
				if ( ( modo == MODO.SOLO_CONTI_FINALI && (tipo.equals("ATT") || tipo.equals("PAS")) ) || modo == MODO.TUTTI_I_LIVELLI_DETTAGLI_CLIFOR) {
					groupClifor = true;
				}


				String sql3 = "select * from pn_conti where tipo = " + Db.pcs(tipo)+ " and livello = 3 and id_padre = "+Db.pcs(sottogruppo)+" order by id";
				List<Map> list3 = DbUtils.getListMap(conn, sql3);

				for (Map m3 : list3) {
					String conto = cu.toString(m3.get("id"));
					des = cu.toString(m3.get("descrizione"));
					if (main.debug) System.out.println("      conto "+conto);

					String sqlt;

					// Sums the journal lines of the account, joined to their header so the date
					// and causale filters can apply to it.
					sqlt = 
						"select sum(dare) as tot_dare, sum(avere) as tot_avere, data "
						+ (groupClifor ? ", r.clifor, cf.ragione_sociale" : "")
						+ " from pn_registrazioni_righe r "
						+ " join pn_registrazioni t on r.id_padre = t.id"
						+ (groupClifor ? " left join clie_forn cf on r.clifor = cf.codice" : "")
						+ " where r.conto = "+Db.pcs(conto)+"";

					// A null bound leaves that side of the date range open.
					if (dal != null) sqlt += " and t.data >= "+Db.pcdate(dal);
					if (al != null) sqlt += " and t.data <= "+Db.pcdate(al);
					
					// When requested, entries with the causale 'X-CB' are left out.
					if (escludi_chiusure) sqlt += " and (t.causale != 'X-CB')";

					sqlt += " group by r.conto "+(groupClifor ? ", r.clifor" : "");

					if (main.debug) System.out.println("sql prima nota = "+sqlt);

					List<Map> list = DbUtils.getListMap(conn, sqlt);
					
					double tot_avere = 0;
					double tot_dare = 0;
					Integer clifor = null;
					
					// An account with no movements gets one synthetic zero row, so it still
					// appears in the two TUTTI modes; SOLO_CONTI_FINALI drops it as zero.
					if (list.size() == 0) {
						Map mblank = new HashMap();
						mblank.put("tot_avere",0d);
						mblank.put("tot_dare",0d);
						mblank.put("clifor",null);
						list.add(mblank);
					}
					for (Map mt : list) {
						tot_avere = cu.toDouble0(mt.get("tot_avere"));
						tot_dare = cu.toDouble0(mt.get("tot_dare"));
						clifor = cu.i(mt.get("clifor"));
						// The balance is avere minus dare, reversed for the left side. For
						// example, dare 100 and avere 30 give -70, or 70 under "sx_".
						double diff = tot_avere - tot_dare;
						if (lato.equalsIgnoreCase("sx_")) {
							diff =  -diff;
						}
						if (main.debug) System.out.println("diff = "+diff);

						// Only an exact zero is skipped; tot still adds it, which changes nothing.
						if (modo == MODO.SOLO_CONTI_FINALI && diff == 0d) {
							// conti a zero non riportati
						} else {
							if (tab.size() < riga) {
								int diff_riga = riga - tab.size();
								for (int i=1; i<=diff_riga; i++) tab.add(new HashMap());
							}
							// Outside SOLO_CONTI_FINALI the code gets the clifor in brackets, e.g.
							// account 0501 with clifor 12 becomes "0501 (12)". With a clifor
							// present, the description is the ragione_sociale instead of the
							// account description.
							if (modo == MODO.SOLO_CONTI_FINALI) tab.get(riga-1).put(lato+"conto", conto);
							else tab.get(riga-1).put(lato+"conto", conto + (clifor != null ? " ("+clifor+")" : ""));
							tab.get(riga-1).put(lato+"des", (clifor != null ? mt.get("ragione_sociale") : des));
							tab.get(riga-1).put(lato+"importo", diff);
							tab.get(riga-1).put(lato+"clifor", clifor);
							riga++;
						}

						// tot accumulates every balance written on this side, including those from
						// earlier calls carried in through dati.
						tot += diff;


					}
					

				} // for conti 3
				
				

			}
			

		}

		// The side total is stored on the first row, so a later call for the same lato overwrites
		// it with the larger cumulative value.
		if (tab.size() == 0) tab.add(new HashMap());
		tab.get(0).put(lato+"totale", tot);
		
		DatiPreparaBilancio datiret = new DatiPreparaBilancio();
		
		datiret.riga = riga;
		datiret.totale = tot;
		
		return datiret;

	}
	
	
	/**
	 * Builds a SET-style insert from fixed user, row and type columns plus the map entries. If the
	 * statement ends with ", ", two chops remove it; with an empty map this strips the separator
	 * left after tipo.
	 */
	public static void preparaBilancioRiga(Connection conn, String id_user, int riga, String parte, Map m) throws Exception {
		String sql = "insert into pn_temp_bilancio set ";
		sql += " id_user = "+Db.pcs(id_user)+", ";
		sql += " riga = "+riga+", ";
		sql += " tipo = "+Db.pcs(parte)+", ";
		sql += DbUtils.prepareSqlFromMap(m);
		if (sql.endsWith(", ")) {
			sql = StringUtils.chop(sql);
			sql = StringUtils.chop(sql);
		}
		
		System.out.println("sql preparaBilancioRiga = "+sql);
		// Errors are printed and passed on, as the other overload lets them propagate.
		try {
			DbUtils.tryExecQuery(conn, sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	}
	
	/**
	 * Unlike the map overload, riga and tipo go through prepareSqlFromMap together with the six
	 * fixed columns.
	 */
	public static void preparaBilancioRiga(Connection conn, String id_user, int riga, String parte,
			String sx_conto, String sx_des, Double sx_importo, 
			String dx_conto, String dx_des, Double dx_importo
			) throws Exception {
		String sql = "insert into pn_temp_bilancio set ";
		sql += " id_user = "+Db.pcs(id_user)+", ";
		Map m = new HashMap();
		m.put("riga", riga);
		m.put("tipo", parte);
		m.put("sx_conto", sx_conto);
		m.put("sx_des", sx_des);
		m.put("sx_importo", sx_importo);
		m.put("dx_conto", dx_conto);
		m.put("dx_des", dx_des);
		m.put("dx_importo", dx_importo);
		sql += DbUtils.prepareSqlFromMap(m);
		
		System.out.println("sql preparaBilancioRiga = "+sql);
		DbUtils.tryExecQuery(conn, sql);
		
	}

	/**
	 * Moves any account with a negative amount to the other side with its sign reversed, e.g. a
	 * left amount of -50 becomes 50 on the right. Level-2 headings are found through
	 * PNCache.getLivello. A heading is stored aside and added to a side only before the first
	 * account placed on that side.
	 */
	public static List<Map> preparaBilancioSpostamenti(Connection conn, List<Map> tab) throws Exception {
		
		List<Map> sx = new ArrayList<Map>();
		List<Map> dx = new ArrayList<Map>();
		
		Map mgruppo = new HashMap();
		boolean sx_aggiunto_gruppo = false;
		boolean dx_aggiunto_gruppo = false;

		for (int i=0; i<tab.size(); i++) {
			Map m = tab.get(i);
			String id_conto = (String) m.get("sx_conto");
			// Rows whose code and description are both blank on this side are ignored, such as
			// padding rows or rows filled only on the other side.
			if (!StringUtils.isBlank(id_conto) || !StringUtils.isBlank(cu.toString( m.get("sx_des")))) {
				// A new heading resets both flags, so it is emitted again on each side that
				// receives one of its accounts.
				if (PNCache.getLivello(id_conto) == 2) {
					sx_aggiunto_gruppo = false;
					dx_aggiunto_gruppo = false;
					mgruppo = new HashMap();
					mgruppo.put("id_conto", id_conto);
					mgruppo.put("importo", m.get("sx_importo"));
					mgruppo.put("descrizione", m.get("sx_des"));
					
				} else {
					double importo = cu.toDouble0(m.get("sx_importo"));
					if (importo >= 0d) {
						if (!sx_aggiunto_gruppo) {
							sx.add(mgruppo);
							sx_aggiunto_gruppo = true;
						}
						Map mconto = new HashMap();
						mconto.put("id_conto", id_conto);
						mconto.put("importo", m.get("sx_importo"));
						mconto.put("descrizione", m.get("sx_des"));
						sx.add(mconto);
					} else {
						if (!dx_aggiunto_gruppo) {
							dx.add(mgruppo);
							dx_aggiunto_gruppo = true;
						}
						Map mconto = new HashMap();
						mconto.put("id_conto", id_conto);
						mconto.put("importo", -cu.toDouble0(m.get("sx_importo")));
						mconto.put("descrizione", m.get("sx_des"));
						dx.add(mconto);
					}
				}
			}
		}
		

		// The right-side pass mirrors the left one, with the sides swapped both for non-negative
		// amounts and for negative ones.
		for (int i=0; i<tab.size(); i++) {
			Map m = tab.get(i);
			String id_conto = (String) m.get("dx_conto");
			if (!StringUtils.isBlank(id_conto) || !StringUtils.isBlank(cu.toString( m.get("dx_des")))) {
				if (PNCache.getLivello(id_conto) == 2) {
					sx_aggiunto_gruppo = false;
					dx_aggiunto_gruppo = false;
					mgruppo = new HashMap();
					mgruppo.put("id_conto", id_conto);
					mgruppo.put("importo", m.get("dx_importo"));
					mgruppo.put("descrizione", m.get("dx_des"));
					
				} else {
					double importo = cu.toDouble0(m.get("dx_importo"));
					if (importo >= 0d) {
						if (!dx_aggiunto_gruppo) {
							dx.add(mgruppo);
							dx_aggiunto_gruppo = true;
						}
						Map mconto = new HashMap();
						mconto.put("id_conto", id_conto);
						mconto.put("importo", m.get("dx_importo"));
						mconto.put("descrizione", m.get("dx_des"));
						dx.add(mconto);
					} else {
						if (!sx_aggiunto_gruppo) {
							sx.add(mgruppo);
							sx_aggiunto_gruppo = true;
						}
						Map mconto = new HashMap();
						mconto.put("id_conto", id_conto);
						mconto.put("importo", -cu.toDouble0(m.get("dx_importo")));
						mconto.put("descrizione", m.get("dx_des"));
						sx.add(mconto);
					}
				}
			}
		}
		
		System.out.println("ricom");
		List<Map> tab2 = new ArrayList();
		// Row i pairs the i-th entry of each list; where one list is shorter, its keys are absent
		// from the remaining rows. Totals sum the amount of every entry placed, headings included.
		int maxriga = Math.max(sx.size(), dx.size());
		
		double sx_totale = 0d;
		double dx_totale = 0d;
		
		for (int i=0; i < maxriga; i++) {
			Map m = new HashMap();
			
			if (sx.size() > i) {
				Map ml = sx.get(i);
				m.put("sx_conto", ml.get("id_conto"));
				m.put("sx_des", ml.get("descrizione"));
				m.put("sx_importo", ml.get("importo"));
				sx_totale += cu.toDouble0(ml.get("importo"));
			}
			
			if (dx.size() > i) {
				Map ml = dx.get(i);
				m.put("dx_conto", ml.get("id_conto"));
				m.put("dx_des", ml.get("descrizione"));
				m.put("dx_importo", ml.get("importo"));
				dx_totale += cu.toDouble0(ml.get("importo"));
			}
			
			tab2.add(m);
		}
		
	
		// An empty result still gets one row so the two totals have somewhere to live.
		if (tab2.size() == 0) tab2.add(new HashMap());
		tab2.get(0).put("sx_totale", sx_totale);
		tab2.get(0).put("dx_totale", dx_totale);
	
		
		return tab2;
	}
	
	/**
	 * Keeps each account on its own side and drops those whose amount, rounded to two decimals, is
	 * zero. Headings are emitted lazily as in preparaBilancioSpostamenti. Empty input rows become
	 * blank spacer entries on both sides, so blank separators survive into the result.
	 */
	public static List<Map> preparaBilancioFiltraZero(Connection conn, List<Map> tab) throws Exception {
		
		List<Map> sx = new ArrayList<Map>();
		List<Map> dx = new ArrayList<Map>();
		
		Map mgruppo = new HashMap();
		boolean sx_aggiunto_gruppo = false;
		boolean dx_aggiunto_gruppo = false;

		for (int i=0; i<tab.size(); i++) {
			Map m = tab.get(i);
			
			// The spacer has a null amount, so it adds nothing to the side total.
			if (m.size() == 0) {
				Map mconto = new HashMap();
				mconto.put("id_conto", "");
				mconto.put("importo", null);
				mconto.put("descrizione", "");
				sx.add(mconto);
				continue;
			}

			String id_conto = (String) m.get("sx_conto");
			if (!StringUtils.isBlank(id_conto) || !StringUtils.isBlank(cu.toString( m.get("sx_des")))) {
				if (PNCache.getLivello(id_conto) == 2) {
					sx_aggiunto_gruppo = false;
					dx_aggiunto_gruppo = false;
					mgruppo = new HashMap();
					mgruppo.put("id_conto", id_conto);
					mgruppo.put("importo", m.get("sx_importo"));
					mgruppo.put("descrizione", m.get("sx_des"));
					
				} else {
					double importo = cu.toDouble0(m.get("sx_importo"));
					// Rounding first means tiny floating-point remainders from the avere minus
					// dare sums count as zero.
					if (Util.round(importo,2) != 0d) {
						if (!sx_aggiunto_gruppo) {
							sx.add(mgruppo);
							sx_aggiunto_gruppo = true;
						}
						Map mconto = new HashMap();
						mconto.put("id_conto", id_conto);
						mconto.put("importo", m.get("sx_importo"));
						mconto.put("descrizione", m.get("sx_des"));
						sx.add(mconto);
					}
				}
			}
		}
		

		for (int i=0; i<tab.size(); i++) {
			Map m = tab.get(i);
			
			if (m.size() == 0) {
				Map mconto = new HashMap();
				mconto.put("id_conto", "");
				mconto.put("importo", null);
				mconto.put("descrizione", "");
				dx.add(mconto);
				continue;
			}
			
			String id_conto = (String) m.get("dx_conto");
			if (!StringUtils.isBlank(id_conto) || !StringUtils.isBlank(cu.toString( m.get("dx_des")))) {
				// As in the left pass, a heading resets both flags, so one found here can also
				// reopen the left side's flag.
				if (PNCache.getLivello(id_conto) == 2) {
					sx_aggiunto_gruppo = false;
					dx_aggiunto_gruppo = false;
					mgruppo = new HashMap();
					mgruppo.put("id_conto", id_conto);
					mgruppo.put("importo", m.get("dx_importo"));
					mgruppo.put("descrizione", m.get("dx_des"));
					
				} else {
					double importo = cu.toDouble0(m.get("dx_importo"));
					if (Util.round(importo,2) != 0d) {
						if (!dx_aggiunto_gruppo) {
							dx.add(mgruppo);
							dx_aggiunto_gruppo = true;
						}
						Map mconto = new HashMap();
						mconto.put("id_conto", id_conto);
						mconto.put("importo", m.get("dx_importo"));
						mconto.put("descrizione", m.get("dx_des"));
						dx.add(mconto);
					} 
				}
			}
		}
		
		System.out.println("ricom");
		List<Map> tab2 = new ArrayList();
		// Recomposes the two filtered lists into paired rows exactly as preparaBilancioSpostamenti
		// does, with the totals on the first row.
		int maxriga = Math.max(sx.size(), dx.size());
		
		double sx_totale = 0d;
		double dx_totale = 0d;
		
		for (int i=0; i < maxriga; i++) {
			Map m = new HashMap();
			
			if (sx.size() > i) {
				Map ml = sx.get(i);
				m.put("sx_conto", ml.get("id_conto"));
				m.put("sx_des", ml.get("descrizione"));
				m.put("sx_importo", ml.get("importo"));
				sx_totale += cu.toDouble0(ml.get("importo"));
			}
			
			if (dx.size() > i) {
				Map ml = dx.get(i);
				m.put("dx_conto", ml.get("id_conto"));
				m.put("dx_des", ml.get("descrizione"));
				m.put("dx_importo", ml.get("importo"));
				dx_totale += cu.toDouble0(ml.get("importo"));
			}
			
			tab2.add(m);
		}
		
	
		if (tab2.size() == 0) tab2.add(new HashMap());
		tab2.get(0).put("sx_totale", sx_totale);
		tab2.get(0).put("dx_totale", dx_totale);
	
		
		return tab2;
	}
	
}
