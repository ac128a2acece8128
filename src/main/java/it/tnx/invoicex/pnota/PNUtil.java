/*
 * Turns sale and purchase invoices into double-entry journal registrations (a pn_registrazioni
 * header with pn_registrazioni_righe rows) and adds accounting panels to customer/supplier,
 * article, document and withholding forms through one event listener. generaRegistrazione reads
 * the header and IVA detail from getSqlTestataDoc and groups the invoice rows by account and IVA
 * code. It then posts counterpart, revenue or cost, expense, IVA, split-payment and withholding
 * rows and checks that dare matches avere. exportDatevKoinos calls it in ritorna mode to get the
 * rows as maps and writes them to semicolon-separated text files. The static fields param and
 * esercizio keep settings and the current exercise between calls.
 */
package it.tnx.invoicex.pnota;

import gestioneFatture.Db;
import gestioneFatture.GenericFrmTest;
import gestioneFatture.InvoicexEvent;
import gestioneFatture.InvoicexEventListener;
import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.JDialogWait;
import gestioneFatture.dbFattura;
import gestioneFatture.frmArtiConListino;
import gestioneFatture.frmElenFatt;
import gestioneFatture.frmElenFattAcquisto;
import gestioneFatture.frmNuovRigaDescrizioneMultiRigaNew;
import gestioneFatture.frmTestDocu;
import gestioneFatture.frmTestFatt;
import gestioneFatture.frmTestFattAcquisto;
import gestioneFatture.frmTestOrdine;
import gestioneFatture.logic.Iva;
import gestioneFatture.main;

import misario.Elaborazioni;

import invoicexplugininvoicex.export.MainExport;

import invoicexpluginritenute.JPanelImpostazioniRitenute;
import invoicexpluginritenute.frmTipiRitenuta;
import invoicexpluginritenute.frmTipiRivalsa;

import it.tnx.Util;
import it.tnx.commons.CastUtils;
import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.FormatUtils;
import it.tnx.commons.FxUtils;
import it.tnx.commons.MicroBench;
import it.tnx.commons.ReflectUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.commons.deb;
import it.tnx.commons.ju;
import it.tnx.invoicex.InvoicexUtil;
import it.tnx.invoicex.gui.JDialogExportAcquistiVendite;
import it.tnx.invoicex.gui.JInternalFrameClientiFornitori;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import tnxbeans.DbEvent;
import tnxbeans.DbListener;
import tnxbeans.tnxDbPanel;

/**
 * Only aggiornaConti2 and modificaContiRicorsivo2 are instance methods. They share the fields sqls
 * and conti, and sqls only grows and is never cleared here, so each run of aggiornaConti2 needs a
 * new PNUtil or it carries the previous run's statements.
 */
public class PNUtil {

    public static final int FILTRO_clifor = 1;
    public static final int FILTRO_ricavi = 2;
    public static final int FILTRO_costi = 3;
    public static final int FILTRO_costi_e_ricavi = 4;

    /**
     * Three-letter account type codes. aggiornaConti copies the tipo of each first-level account
     * onto every account below it, so after a refresh the tipo stored on deeper accounts follows
     * their level-1 ancestor.
     */
    public static final String TIPO_Attivita = "ATT";
    public static final String TIPO_Passivita = "PAS";
    public static final String TIPO_Patrimonio_netto = "PAT";
    public static final String TIPO_Costi = "COS";
    public static final String TIPO_Ricavi = "RIC";
    public static final String TIPO_Conti_riepilogativi = "RIE";

    /**
     * Causale codes written into the registration header. generaRegistrazione starts with FV or FA
     * depending on whether the table name ends in _acquisto, then replaces it with NC or NF when
     * the document is a credit note.
     */
    public static final String CAUSALE_Fattura_vendita = "FV";
    public static final String CAUSALE_Fattura_acquisto = "FA";
    public static final String CAUSALE_NC_vendita = "NC";
    public static final String CAUSALE_NC_acquisto = "NF";

    public static final String BILANCIO_Situazione_Patrimoniale = "SP";
    public static final String BILANCIO_Conto_Economico = "CE";

    public static final Integer NUMERO_CONTI_STANDARD = 14;

    /**
     * Keys of rows in pn_conti_standard_extra, each holding one id_conto. The settings handlers
     * for withholding read and write these four keys, and getContoRitenuta and getContoRivalsa
     * fall back to them when the withholding or rivalsa type has no known account.
     */
    public static final String CONTI_STD_EXTRA_RITENUTE_VEN = "RIT";
    public static final String CONTI_STD_EXTRA_RIVALSE_VEN = "RIV";
    
    public static final String CONTI_STD_EXTRA_RITENUTE_ACQ = "RIT-ACQ";
    public static final String CONTI_STD_EXTRA_RIVALSE_ACQ = "RIV-ACQ";

    /**
     * Written by getMaxLivello on every call rather than loaded once, so it holds the fixed depth
     * after the first call and null before it.
     */
    static Integer maxLivello = null;
    
    public static final String CAUSALE_APERTURA_BILANCIO = "X-AB";
    public static final String CAUSALE_CHIUSURA_BILANCIO = "X-CB";
    
    public static final String CONTO_PROFITTI_PERDITE = "06.01.001";

    public static final String CONTO_APERTURA_BILANCIO = "06.02.001";
    public static final String CONTO_CHIUSURA_BILANCIO = "06.02.002";

    /**
     * Statements are joined with ";\n" and nothing in this class runs them. A caller reads sqls
     * after aggiornaConti2 returns and executes the whole batch, which replaces one round trip per
     * account with one script.
     */
    public String sqls = ""; // query accumulate da aggiornaConti2
    /**
     * Loaded from the model's current_list_list by the top-level aggiornaConti2(null, ...) call.
     * modificaContiRicorsivo2 searches this list in memory to find children, so it must be filled
     * before that method runs.
     */
    List<Map> conti = null; // tutti i conti, usati da modificaContiRicorsivo2
    
    /**
     * Accounting settings parsed from dati_azienda.json_param_contab by caricaImpostazioni. It
     * stays null until that call finds non-blank JSON, and while it is null generaRegistrazione
     * skips the causaleAcqCee override.
     */
    public static Map param = null;
    
    /**
     * Pushes a change of account id_conto to every open chart-of-accounts window, so each one
     * refreshes that account's row.
     */
    public static void aggiornaFinestrePConti(String id_conto) {
        List<JInternalFrame> frames = InvoicexUtil.getFrames(JInternalFramePConti.class);
        for (JInternalFrame frame : frames) {
            ((JInternalFramePConti) frame).updateConto(id_conto);
        }
    }

    /**
     * Recomputes ha_figli and livello for every pn_conti row by walking the account tree. Called
     * with a null node, it builds a fresh ContiModel2 and starts from its root at level 0. Each
     * node's update runs against the database at once. Level-1 nodes also copy their tipo onto
     * every descendant through modificaContiRicorsivo. For example, a level-1 account of type COS
     * turns its whole subtree into COS, one query per parent.
     */
    public static void aggiornaConti(DefaultMutableTreeTableNode nodo, int livello) throws Exception {
        
        if (nodo == null) {

            MicroBench mb = new MicroBench(true);
            
            System.out.println("entro in aggiorna conti");

            JInternalFramePConti.ContiModel2 model = new JInternalFramePConti.ContiModel2();
            mb.out("BENCH: ContiModel2");

            aggiornaConti((DefaultMutableTreeTableNode) model.getRoot(), 0);
            mb.out("BENCH: aggiornaConti");

            System.out.println("exit da aggiorna conti");
        } else {

            // A node with no children is written with ha_figli false. Java turns the boolean into
            // the text true or false inside the statement.
            boolean hafigli = true;
            if (nodo.getChildCount() == 0) {
                hafigli = false;
            }
            System.out.println("nodo:" + nodo + " livello:" + livello + " hafigli:" + hafigli);
            // A node without a user object is not written, but its children are still visited at
            // livello + 1. That is how the first real accounts under a bare root end up stored at
            // level 1.
            if (nodo.getUserObject() != null) {
                Map m = (Map) nodo.getUserObject();

                String sql = "update pn_conti set ha_figli = " + hafigli + ", livello = " + livello + " where id = '" + m.get("id") + "'";
                System.out.println("sql = " + sql);
                DbUtils.tryExecQuery(Db.getConn(), sql);
                
                // Only first-level accounts push their tipo down. Deeper accounts take the value
                // of their level-1 ancestor, not their own. A failure in the copy is printed and
                // the walk goes on with the remaining nodes.
                if (livello == 1) {
                    System.out.println("mettere quelli sotto come questo: "+m.get("id") + " tipo: "+m.get("tipo"));
                    try {
                        modificaContiRicorsivo(Db.getConn(), (String) m.get("id"), "tipo", m.get("tipo"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
            }

            for (int i = 0; i < nodo.getChildCount(); i++) {
                aggiornaConti((DefaultMutableTreeTableNode) nodo.getChildAt(i), livello + 1);
            }
        }
    }
    
    /**
     * Same walk as aggiornaConti, but it queues statements in sqls instead of executing them, and
     * it finds children in the preloaded conti list instead of querying pn_conti for each account.
     * It must be started with a null node, because that call loads conti from the model before the
     * recursion uses it.
     */
    public void aggiornaConti2(DefaultMutableTreeTableNode nodo, int livello) throws Exception {
        
        if (nodo == null) {

            MicroBench mb = new MicroBench(true);
            
            System.out.println("entro in aggiorna aggiornaConti2");

            JInternalFramePConti.ContiModel2 model = new JInternalFramePConti.ContiModel2();
            conti = model.current_list_list;
            
            mb.out("BENCH: aggiornaConti2 ContiModel2");

            aggiornaConti2((DefaultMutableTreeTableNode) model.getRoot(), 0);
            mb.out("BENCH: aggiornaConti2");

            System.out.println("exit da aggiorna aggiornaConti2");
        } else {

            boolean hafigli = true;
            if (nodo.getChildCount() == 0) {
                hafigli = false;
            }
            System.out.println("nodo:" + nodo + " livello:" + livello + " hafigli:" + hafigli);
            if (nodo.getUserObject() != null) {
                Map m = (Map) nodo.getUserObject();

                String sql = "update pn_conti set ha_figli = " + hafigli + ", livello = " + livello + " where id = '" + m.get("id") + "'";
                System.out.println("sql = " + sql);
                // The update is only appended here; nothing reaches the database until a caller
                // runs the collected sqls.
                sqls = sqls + sql + ";\n";
                
                if (livello == 1) {
                    System.out.println("mettere quelli sotto come questo: "+m.get("id") + " tipo: "+m.get("tipo"));
                    try {
                        // Queues the tipo updates for every descendant of this level-1 account, in
                        // the same depth-first order as the database variant.
                        modificaContiRicorsivo2(Db.getConn(), (String) m.get("id"), "tipo", m.get("tipo"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
            }

            for (int i = 0; i < nodo.getChildCount(); i++) {
                aggiornaConti2((DefaultMutableTreeTableNode) nodo.getChildAt(i), livello + 1);
            }
        }
    }

    /**
     * The maximum depth is fixed at 3 and cached in maxLivello. isPenultimoLivello compares
     * against it, so with this value a level-2 account counts as penultimate.
     */
    public static Integer getMaxLivello() {
        maxLivello = 3;

        return maxLivello;
    }

    static boolean isUltimoLivello(String conto) {
        try {
            
            int livello_max = getMaxLivello();
            
            int livello = PNCache.getLivello(conto);
            if (livello != livello_max) {
                return true;
            }
            
            return true;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the cached level of conto equals getMaxLivello() - 1, which is 2 with the
     * fixed depth of 3. If PNCache.getLivello throws, the error is printed and the result is
     * false.
     */
    static boolean isPenultimoLivello(String conto) {
        try {
            
            int livello_max = getMaxLivello();
            
            int livello = PNCache.getLivello(conto);
            if (livello != livello_max - 1) {
                return false;
            } else {
                return true;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers one listener on main.events. It dispatches on event.type and on the source form to
     * insert accounting panels, prefill account fields, delete linked journal registrations and
     * load or save the withholding accounts. Several branches cast event.getSource() without an
     * instanceof check, so each type number must stay paired with the form class its branch casts
     * to.
     */
    public static void initPlugin() {

        main.events.addInvoicexEventListener(new InvoicexEventListener() {

            @Override
            public void event(InvoicexEvent event) {

                // In the customer/supplier form, the purchase/sale accounts panel takes the place
                // of the placeholder segna_posto_contabili_pre in the accounting GroupLayout. It
                // is linked to the form's dati panel through aggiungiDbPanelCollegato, so the two
                // panels follow the same record.
                if (event.type == 8) {
                    if (event.getSource() instanceof JInternalFrameClientiFornitori) {

                        final JInternalFrameClientiFornitori clifor = (JInternalFrameClientiFornitori) event.getSource();
                        GroupLayout lay = (GroupLayout) clifor.dati_contabili.getLayout();
                        final JPanelClientiFornitoriPNotaAcqVen pan = new JPanelClientiFornitoriPNotaAcqVen();

                        clifor.dati.aggiungiDbPanelCollegato(pan.dati);
                        lay.replace(clifor.segna_posto_contabili_pre, pan);

                        // On each STATUS_REFRESHING the panel runs trovadescconto, so its labels
                        // follow the record now shown. The other branches below attach the same
                        // kind of listener to their own panels.
                        clifor.dati.addDbListener(new DbListener() {

                            @Override
                            public void statusFired(DbEvent event) {
                                if (event.getStatus() == tnxDbPanel.STATUS_REFRESHING) {
                                    pan.trovadescconto();
                                }
                            }
                        });


                    }
                }
                
                // In the article form the panel takes the place of the component named
                // panel_contabilita. If that component is missing or the lookup throws, the panel
                // is added to the south of panDati instead, so it ends up in the form either way.
                if (event.type == 39) {
                    if (event.getSource() instanceof frmArtiConListino) {

                        final frmArtiConListino art = (frmArtiConListino) event.getSource();
                        final JPanelArticoliPNotaVenAcq panv = new JPanelArticoliPNotaVenAcq();

                        art.dati.aggiungiDbPanelCollegato(panv.dati);

                        GroupLayout lay = (GroupLayout) art.dati.getLayout();
                        try {
                            JPanel pan_cont = (JPanel) SwingUtils.getCompByName(art.dati, "panel_contabilita");
                            if (pan_cont != null) {
                                lay.replace(pan_cont, panv);
                            } else {
                                art.panDati.add(panv, BorderLayout.SOUTH);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            art.panDati.add(panv, BorderLayout.SOUTH);
                        }


                        art.dati.addDbListener(new DbListener() {

                            @Override
                            public void statusFired(DbEvent event) {
                                if (event.getStatus() == tnxDbPanel.STATUS_REFRESHING) {
                                    panv.trovadescconto();
                                }
                            }
                        });


                    }
                }

                // Document row editor. A received invoice, a purchase DDT or a purchase order
                // counts as a purchase; anything else counts as a sale. The small accounts panel
                // goes into panLibero2, and validate() lays out the new component.
                if (event.type == 26) {
                    System.out.println("aggiungere campo per specificare conto in base all'articolo");
                    final frmNuovRigaDescrizioneMultiRigaNew form = (frmNuovRigaDescrizioneMultiRigaNew) event.getSource();
            
                    boolean acquisto = false;
                        
                    if (form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_FATTURA_RICEVUTA)
                                        || form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_DDT_ACQUISTO)
                                        || form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_ORDINE_ACQUISTO)
                                         ) {
                        acquisto = true;
                    }
                        
                    final JPanelArticoliPNotaSmall pan = new JPanelArticoliPNotaSmall(acquisto);

                    form.dati.aggiungiDbPanelCollegato(pan.dati);

                    form.panLibero2.add(pan, BorderLayout.CENTER);
                    form.dati.addDbListener(new DbListener() {

                        @Override
                        public void statusFired(DbEvent event) {
                            if (event.getStatus() == tnxDbPanel.STATUS_REFRESHING) {
                                pan.trovadescconto();
                            }
                        }
                    });

                    form.validate();
                    
                }

                // A later event of the same row editor. It proposes the conto from the customer's
                // or supplier's conto_cp_acq or conto_cp_ven field and flashes the field red. An
                // empty value leaves the field as it was.
                if (event.type == 27) {
                    
                    final frmNuovRigaDescrizioneMultiRigaNew form = (frmNuovRigaDescrizioneMultiRigaNew) event.getSource();
            
                    boolean acquisto = false;

                    if (form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_FATTURA_RICEVUTA)
                                        || form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_DDT_ACQUISTO)
                                        || form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_ORDINE_ACQUISTO)
                                         ) {
                        acquisto = true;
                    }

                    String conto = "";

                    // codiceCliente is read inside a Throwable catch, so a failing access leaves
                    // clifor null and the lookup below still runs with that null.
                    Integer clifor = null;
                    try {
                        clifor = form.codiceCliente;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // conto di contropartita impostato sul cliente/fornitore
                    String campo_conto = "conto_cp";
                    if (acquisto) {
                        campo_conto = campo_conto + "_acq";
                    } else {
                        campo_conto = campo_conto + "_ven";
                    }

                    String sql = "select " + campo_conto + " from clie_forn where codice = " + Db.pc(clifor, Types.INTEGER);
                    System.out.println("sql = " + sql);
                    String conto_cp = DbUtils.getString(Db.getConn(), sql);
                    if (StringUtils.isNotEmpty(conto_cp)) {
                        conto = conto_cp;
                    }

                    // The conto field is found by its name inside panLibero2, so this step depends
                    // on the panel added by the earlier row-editor event being there. Any lookup
                    // failure is printed and ignored.
                    try {
                        if (StringUtils.isNotBlank(conto)) {
                            JTextField tconto = (JTextField) SwingUtils.getCompByNameRicorsivo(form.panLibero2, "conto");
                            tconto.setText(conto);
                            FxUtils.fadeBackground(tconto, Color.red, 2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }
                
                
                // Article chosen in the row editor. getContoArticolo prefers the customer/supplier
                // override and falls back to the article's own account. The field is overwritten
                // when the new conto is non-blank or when the field is empty, so a blank result
                // never clears an account the user already typed.
                if (event.type == 40) {
                    
                    final frmNuovRigaDescrizioneMultiRigaNew form = (frmNuovRigaDescrizioneMultiRigaNew) event.getSource();
            
                    String conto = "";
                    
                    Integer clifor = null;
                    try {
                        clifor = form.codiceCliente;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    String art = form.texCodiArti.getText();
                        
                    boolean acquisto = false;
                        
                    if (form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_FATTURA_RICEVUTA)
                                        || form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_DDT_ACQUISTO)
                                        || form.tipoDocumento.equals(Db.TIPO_DOCUMENTO_ORDINE_ACQUISTO)
                                         ) {
                        acquisto = true;
                    }
            
                    conto = PNUtil.getContoArticolo(acquisto, clifor, art);

                    try {
                        JTextField tconto = (JTextField) SwingUtils.getCompByNameRicorsivo(form.panLibero2, "conto");
                        if (StringUtils.isBlank(tconto.getText()) || StringUtils.isNotBlank(conto)) {
                            tconto.setText(conto);
                            FxUtils.fadeBackground(tconto, Color.red, 2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }


                // Each document header form (sale invoice, purchase invoice, order, DDT) has one
                // event that adds the Contabilità tab and a later event that proposes the header
                // account. The proposing step finds the panel by the name set in
                // aggiungiPanelContab, so it only fills the field after the adding step has run on
                // the same form.
                if (event.type == 3) {
                    System.out.println("aggiungere campo per specificare conto in base al cliente");
                    final frmTestFatt form = (frmTestFatt) event.getSource();
                    aggiungiPanelContab(form);

                }

                if (event.type == 9) {
                    System.out.println("preimpostare il conto del cliente se presente in anagrafica cliente");
                    frmTestFatt form = (frmTestFatt) event.getSource();
                    proponiContoTestata(form);
                }

                if (event.type == 12) {
                    System.out.println("aggiungere campo per specificare conto in base al cliente");
                    final frmTestFattAcquisto form = (frmTestFattAcquisto) event.getSource();
                    aggiungiPanelContab(form);
                }

                if (event.type == 43) {
                    System.out.println("preimpostare il conto del cliente se presente in anagrafica cliente");
                    frmTestFattAcquisto form = (frmTestFattAcquisto) event.getSource();
                    proponiContoTestata(form);
                }

                if (event.type == 44) {
                    System.out.println("aggiungere campo per specificare conto in base al cliente/fornitore");
                    final frmTestOrdine form = (frmTestOrdine) event.getSource();
                    aggiungiPanelContab(form);
                }

                if (event.type == 46) {
                    System.out.println("preimpostare il conto del cliente se presente in anagrafica cliente/fornitore");
                    frmTestOrdine form = (frmTestOrdine) event.getSource();
                    proponiContoTestata(form);
                }

                // ddt
                if (event.type == 45) {
                    System.out.println("aggiungere campo per specificare conto in base al cliente/fornitore");
                    final frmTestDocu form = (frmTestDocu) event.getSource();
                    aggiungiPanelContab(form);
                }

                if (event.type == 47) {
                    System.out.println("preimpostare il conto del cliente se presente in anagrafica cliente/fornitore");
                    frmTestDocu form = (frmTestDocu) event.getSource();
                    proponiContoTestata(form);
                }


                
                // Deleting a sale invoice from the list. The id comes from the selected grid row,
                // and the first registration whose id_test_fatt points at it is removed together
                // with its rows through eliminoPrimaNota. The user is then told.
                if (event.type == 37) {
                    System.out.println("elimino la prima nota se presente");
                    frmElenFatt elen = (frmElenFatt) event.getSource();
                        Integer id = cu.toInteger(elen.griglia.getValueAt(elen.griglia.getSelectedRow(), elen.griglia.getColumnByName("id")));
                        System.out.println("id = "+id);
                        if (id != null) {
                            String sql = "select id from pn_registrazioni where id_test_fatt = "+id;
                            try {
                                List<Map> ret = DbUtils.getListMap(Db.getConn(), sql);
                                if (ret != null && ret.size() > 0) {
                                    id = cu.toInteger(ret.get(0).get("id"));
                                    eliminoPrimaNota(id);
                                    SwingUtils.showInfoMessage(elen, "Eliminata anche la registrazione in prima nota");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }    
                }
                
                // Purchase version of the branch above. It matches the registration on
                // id_test_fatt_acquisto and deletes only the first match.
                if (event.type == 48) {
                    System.out.println("elimino la prima nota se presente");
                    frmElenFattAcquisto elen = (frmElenFattAcquisto) event.getSource();
                        Integer id = cu.toInteger(elen.griglia.getValueAt(elen.griglia.getSelectedRow(), elen.griglia.getColumnByName("id")));
                        System.out.println("id = "+id);
                        if (id != null) {
                            String sql = "select id from pn_registrazioni where id_test_fatt_acquisto = "+id;
                            try {
                                List<Map> ret = DbUtils.getListMap(Db.getConn(), sql);
                                if (ret != null && ret.size() > 0) {
                                    id = cu.toInteger(ret.get(0).get("id"));
                                    eliminoPrimaNota(id);
                                    SwingUtils.showInfoMessage(elen, "Eliminata anche la registrazione in prima nota");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }    
                }

                
            // Withholding type form. The setup runs on a new thread that is not joined, so the
            // listener returns before the panel is in place. The db listener also reacts to
            // STATUS_ADDING, so a new record refreshes its labels as well.
            if (event.type == 50) {
                    final InvoicexEvent f_event = event;
                    Thread t = new Thread("init contab per ritenute") {
                        public void run() {
                            if (f_event.getSource() instanceof frmTipiRitenuta) {
                                final frmTipiRitenuta frm = (frmTipiRitenuta) f_event.getSource();
                                GroupLayout lay = (GroupLayout) frm.dati.getLayout();
                                final JPanelSceltaContoGenericoVenAcq pan = new JPanelSceltaContoGenericoVenAcq();
                                pan.label_tipo_conto_ven.setText("Conto Ritenute Vendite");
                                pan.label_tipo_conto_acq.setText("Conto Ritenute Acquisti");

                                
                                frm.dati.aggiungiDbPanelCollegato(pan.dati);
                                lay.replace(frm.segna_posto_contabili_post, pan);

                                frm.dati.addDbListener(new DbListener() {

                                    @Override
                                    public void statusFired(DbEvent event) {
                                        if (event.getStatus() == tnxDbPanel.STATUS_REFRESHING || event.getStatus() == tnxDbPanel.STATUS_ADDING) {
                                            pan.trovadescconto();
                                        }
                                    }
                                });


                            }
                        }
                    };
                    t.start();
                }

            // Same setup for the rivalsa type form, with its own label texts. Here too the thread
            // is not joined.
            if (event.type == 51) {
                    final InvoicexEvent f_event = event;
                    Thread t = new Thread("init contab per rivalse") {
                        public void run() {
                            if (f_event.getSource() instanceof frmTipiRivalsa) {
                                final frmTipiRivalsa frm = (frmTipiRivalsa) f_event.getSource();
                                GroupLayout lay = (GroupLayout) frm.dati.getLayout();
                                final JPanelSceltaContoGenericoVenAcq pan = new JPanelSceltaContoGenericoVenAcq();
                                pan.label_tipo_conto_ven.setText("Conto Rivalse Vendite");
                                pan.label_tipo_conto_acq.setText("Conto Rivalse Acquisti");

                                
                                frm.dati.aggiungiDbPanelCollegato(pan.dati);
                                lay.replace(frm.segna_posto_contabili_post, pan);

                                frm.dati.addDbListener(new DbListener() {

                                    @Override
                                    public void statusFired(DbEvent event) {
                                        if (event.getStatus() == tnxDbPanel.STATUS_REFRESHING || event.getStatus() == tnxDbPanel.STATUS_ADDING) {
                                            pan.trovadescconto();
                                        }
                                    }
                                });


                            }
                        }
                    };
                    t.start();
                }
            
            
            // The next two branches run only with the withholding plugin active. Both do their
            // work on a thread and then join it, so the event source waits until the accounts are
            // loaded or saved. An interrupted join is ignored.
            if (main.pluginRitenute) {
                // Withholding settings panel built: it reads the four pn_conti_standard_extra keys
                // into the new panel's fields and leaves a field empty when its key has no row.
                // trovadescconto then runs, and the panel takes the place of
                // segna_posto_contabili_post.
                if (event.type == 52) {
                    final InvoicexEvent f_event = event;
                    Thread t = new Thread("init contab per ritenute 2") {
                        public void run() {
                            if (f_event.getSource() instanceof JPanelImpostazioniRitenute) {
                                final JPanelImpostazioniRitenute frm = (JPanelImpostazioniRitenute) f_event.getSource();
                                GroupLayout lay = (GroupLayout) frm.getLayout();
                                final JPanelSceltaContiRitenute pan_ritenute = new JPanelSceltaContiRitenute();

                                // imposto i valori 
                                String sql = "select id_conto from pn_conti_standard_extra where id = '" + CONTI_STD_EXTRA_RITENUTE_VEN + "'";
                                try {
                                    List<Map> ret = DbUtils.getListMap(Db.getConn(), sql);
                                    if (ret.size() > 0) {
                                        pan_ritenute.conto_ritenute.setText(cu.toString(ret.get(0).get("id_conto")));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                sql = "select id_conto from pn_conti_standard_extra where id = '" + CONTI_STD_EXTRA_RIVALSE_VEN + "'";
                                try {
                                    List<Map> ret = DbUtils.getListMap(Db.getConn(), sql);
                                    if (ret.size() > 0) {
                                        pan_ritenute.conto_rivalse.setText(cu.toString(ret.get(0).get("id_conto")));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                sql = "select id_conto from pn_conti_standard_extra where id = '" + CONTI_STD_EXTRA_RITENUTE_ACQ + "'";
                                try {
                                    List<Map> ret = DbUtils.getListMap(Db.getConn(), sql);
                                    if (ret.size() > 0) {
                                        pan_ritenute.conto_ritenute_acq.setText(cu.toString(ret.get(0).get("id_conto")));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                sql = "select id_conto from pn_conti_standard_extra where id = '" + CONTI_STD_EXTRA_RIVALSE_ACQ + "'";
                                try {
                                    List<Map> ret = DbUtils.getListMap(Db.getConn(), sql);
                                    if (ret.size() > 0) {
                                        pan_ritenute.conto_rivalse_acq.setText(cu.toString(ret.get(0).get("id_conto")));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                pan_ritenute.trovadescconto();

                                lay.replace(frm.segna_posto_contabili_post, pan_ritenute);
                            }
                        }
                    };
                    t.start();
                    try {
                        t.join();
                    } catch (Exception e) {
                    }
                }

                // Settings dialog saved: the panel is found by name under the tabbed pane, and
                // each of the four keys is written with replace into. A blank field stores
                // id_conto null, so clearing a field removes that account but keeps the row. Each
                // write fails on its own, printed, without stopping the others.
                if (event.type == 21) {
                    final InvoicexEvent f_event = event;
                    Thread t = new Thread("init contab per ritenute 3") {
                        public void run() {
                            final JDialogImpostazioni frm = (JDialogImpostazioni) f_event.getSource();
                            JPanelImpostazioniRitenute pnl = (JPanelImpostazioniRitenute) SwingUtils.getCompByNameRicorsivo(frm.jTabbedPane1, "impostazioni_ritenute");
                            final JPanelSceltaContiRitenute pan_ritenute = (JPanelSceltaContiRitenute) SwingUtils.getCompByNameRicorsivo(pnl, "pan_ritenute");

                            // preparo i dati 
                            Map rec = new HashMap();
                            rec.put("id", CONTI_STD_EXTRA_RITENUTE_VEN);
                            rec.put("id_conto", (pan_ritenute.conto_ritenute.getText().trim().equals("") ? null : pan_ritenute.conto_ritenute.getText()));
                            String sql = "replace into pn_conti_standard_extra set " + DbUtils.prepareSqlFromMap(rec);
                            try {
                                DbUtils.tryExecQuery(Db.getConn(), sql);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            rec = new HashMap();
                            rec.put("id", CONTI_STD_EXTRA_RIVALSE_VEN);
                            rec.put("id_conto", (pan_ritenute.conto_rivalse.getText().trim().equals("") ? null : pan_ritenute.conto_rivalse.getText()));
                            sql = "replace into pn_conti_standard_extra set " + DbUtils.prepareSqlFromMap(rec);
                            try {
                                DbUtils.tryExecQuery(Db.getConn(), sql);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            rec = new HashMap();
                            rec.put("id", CONTI_STD_EXTRA_RITENUTE_ACQ);
                            rec.put("id_conto", (pan_ritenute.conto_ritenute_acq.getText().trim().equals("") ? null : pan_ritenute.conto_ritenute_acq.getText()));
                            sql = "replace into pn_conti_standard_extra set " + DbUtils.prepareSqlFromMap(rec);
                            try {
                                DbUtils.tryExecQuery(Db.getConn(), sql);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            rec = new HashMap();
                            rec.put("id", CONTI_STD_EXTRA_RIVALSE_ACQ);
                            rec.put("id_conto", (pan_ritenute.conto_rivalse_acq.getText().trim().equals("") ? null : pan_ritenute.conto_rivalse_acq.getText()));
                            sql = "replace into pn_conti_standard_extra set " + DbUtils.prepareSqlFromMap(rec);
                            try {
                                DbUtils.tryExecQuery(Db.getConn(), sql);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    t.start();
                    try {
                        t.join();
                    } catch (Exception e) {
                    }
                }
            }

            
            // A customer/supplier frame event clears CliForCache's initialized flag, so the cache
            // is treated as stale after that frame's change.
            if (event.type == 10) {
                System.out.println("event = "+event);
                
                if (event.getSource() instanceof JInternalFrameClientiFornitori) {
                    CliForCache.i.initialized = false;
                }
                
            }

            }

            // Adds a Contabilità tab holding a JPanelClientiFornitoriPNota for the document
            // header. The name set on the panel is how proponiContoTestata finds it later. The
            // hint under the field names the standard CLI or FOR account when PNStdCache returns
            // one; a lookup failure is printed and only the base hint is shown.
            private void aggiungiPanelContab(GenericFrmTest form) {
                boolean acquisto = form.isAcquisto();

                JPanel panPadre = new JPanel();
                panPadre.setLayout(new FlowLayout(FlowLayout.LEFT));

                final JPanelClientiFornitoriPNota pan = new JPanelClientiFornitoriPNota(acquisto);
                pan.setName("JPanelClientiFornitoriPNota");
                pan.labsotto.setFont(pan.labsotto.getFont().deriveFont(Font.ITALIC));

                String descclifor = "Cliente";
                if (acquisto) {
                    descclifor = "Fornitore";
                }

                String msgsotto = "Indicare il conto della contropartita del "+descclifor+".";
                String conto_std_clifor = "";
                try {
                    if (acquisto) {
                        conto_std_clifor = PNStdCache.getConto("FOR");
                    } else {
                        conto_std_clifor = PNStdCache.getConto("CLI");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!StringUtils.isBlank(conto_std_clifor)) {
                    msgsotto += " Conto standard: "+conto_std_clifor;
                }
                pan.labsotto.setText(msgsotto);

                form.getDatiPanel().aggiungiDbPanelCollegato(pan.dati);

                panPadre.add(pan);

                form.getTab().add("Contabilità", panPadre);

                form.getDatiPanel().addDbListener(new DbListener() {

                    @Override
                    public void statusFired(DbEvent event) {
                        if (event.getStatus() == tnxDbPanel.STATUS_REFRESHING) {
                            pan.trovadescconto();
                        }
                    }
                });

                ((JInternalFrame) form).validate();
            }

            // Copies the customer's or supplier's conto_ven or conto_acq from clie_forn into the
            // header panel. The code is read from the form's texClie field by reflection. Any
            // failure, such as a missing panel or field, is printed, and the remaining steps are
            // skipped.
            private void proponiContoTestata(GenericFrmTest form) {
                try {
                    JPanelClientiFornitoriPNota pan = (JPanelClientiFornitoriPNota) SwingUtils.getCompByNameRicorsivo((JInternalFrame) form, "JPanelClientiFornitoriPNota");
                    System.out.println("pan = " + pan);


                    String campo = "conto_ven";
                    if (form.isAcquisto()) {
                        campo = "conto_acq";
                    }

                    JTextField texClie = (JTextField) ReflectUtils.getProp("texClie", form);
                    String sql = "select " + campo + " from clie_forn where codice = " + Db.pc(texClie.getText(), Types.INTEGER);
                    String conto = cu.toString(DbUtils.getObject(Db.getConn(), sql));

                    pan.conto.setText(conto);

                    pan.trovadescconto();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The rows are deleted before the header, so an error between the two statements can
            // leave at most a header without rows. Errors are printed, not thrown, so callers
            // report the deletion whether or not it succeeded.
            private void eliminoPrimaNota(Integer id) {
                try {
                    // elimino le righe se esistono
                    String sql = "delete from pn_registrazioni_righe where id_padre = "+id;
                    DbUtils.tryExecQuery(Db.getConn(), sql);

                    // elimino la testata
                    sql = "delete from pn_registrazioni where id = "+id;
                    DbUtils.tryExecQuery(Db.getConn(), sql);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

        
    /**
     * Picks the account for a document row. The customer/supplier counterpart override
     * (conto_cp_acq or conto_cp_ven) wins when it is non-empty; otherwise the article's conto_acq
     * or conto_ven is used. For a sale to a client whose conto_cp_ven is empty and an article
     * whose conto_ven is R1, the result is R1. A failing article query is printed and leaves the
     * empty string.
     */
    public static String getContoArticolo(boolean acquisto, Integer clifor, String art) {
        
        String conto = "";
        
        // controllo se esiste un conto a livello di clifor
        String campo_conto = "conto_cp";
        if (acquisto) {
            campo_conto = campo_conto + "_acq";
        } else {
            campo_conto = campo_conto + "_ven";
        }

        String sql = "select " + campo_conto + " from clie_forn where codice = " + Db.pc(clifor, Types.INTEGER);
        System.out.println("sql = " + sql);
        String conto_cp = DbUtils.getString(Db.getConn(), sql);
        
        if (StringUtils.isNotEmpty(conto_cp)) {
            conto = conto_cp;
        } else {

            campo_conto = "conto";
            if (acquisto) {
                campo_conto = campo_conto + "_acq";
            } else {
                campo_conto = campo_conto + "_ven";
            }

            sql = "select " + campo_conto + " from articoli where codice = " + Db.pcs(art);
            System.out.println("sql = " + sql);

            try {
                conto = CastUtils.toString(DbUtils.getObject(Db.getConn(), sql));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return conto;
    }
    
    /**
     * Depth-first search for the first component whose class is exactly claz; subclasses do not
     * match. A component's children are searched before its later siblings, and null comes back
     * when nothing in the tree matches.
     */
    public static Component getCompByClassRicorsivo(JComponent container, Class claz) {
        for (Component comp : container.getComponents()) {
            if (comp.getClass() != null && comp.getClass().equals(claz)) {
                return comp;
            } else if (comp instanceof JComponent && comp instanceof Container) {
                Component ret = getCompByClassRicorsivo((JComponent) comp, claz);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Sets campo to value on every descendant of conto_padre: one select per parent, one update
     * per child, recursing depth-first. campo goes into the statement as a column name, so it must
     * be a real pn_conti column. An error stops only the loop of the level where it happens;
     * updates already done stay in place.
     */
    static void modificaContiRicorsivo(Connection conn, final String conto_padre, String campo, Object value) {

        String sql = "select * from pn_conti where id_padre = " + Db.pcs(conto_padre);
        try {
            List<Map> list = DbUtils.getListMap(conn, sql);
            for (Map m : list) {
                String conto = (String) m.get("id");
                System.out.println("aggiorno conto " + conto + " mettendo " + campo + " = " + value);
                HashMap map = new HashMap();
                map.put(campo, value);
                sql = "update pn_conti set " + DbUtils.prepareSqlFromMap(map) + " where id = " + Db.pcs(conto);
                System.out.println("sql = " + sql);
                DbUtils.tryExecQuery(conn, sql);
                modificaContiRicorsivo(conn, conto, campo, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In-memory version of modificaContiRicorsivo. Children come from the preloaded conti list,
     * matched when id_padre equals conto_padre, and each update is appended to sqls instead of
     * being run. Accounts whose id_padre is null never match.
     */
    void modificaContiRicorsivo2(Connection conn, final String conto_padre, String campo, Object value) {

        String sql = "select * from pn_conti where id_padre = " + Db.pcs(conto_padre);
        try {
            // i figli vengono cercati nella lista dei conti gia' caricata
            List<Map> list = (List<Map>) CollectionUtils.select(conti, new Predicate() {

                @Override
                public boolean evaluate(Object o) {
                    Map m = (Map) o;
                    
                    if (m.get("id_padre") != null && m.get("id_padre").equals(conto_padre)) {
                        return true;
                    }
                    
                    return false;
                }
            });
            
            for (Map m : list) {
                String conto = (String) m.get("id");
                System.out.println("aggiorno conto " + conto + " mettendo " + campo + " = " + value);
                HashMap map = new HashMap();
                map.put(campo, value);
                sql = "update pn_conti set " + DbUtils.prepareSqlFromMap(map) + " where id = " + Db.pcs(conto);
                System.out.println("sql = " + sql);
                sqls = sqls + sql + ";\n";
                modificaContiRicorsivo2(conn, conto, campo, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares two account maps on id_padre, descrizione, richiesta_clifor and richiesta_iva only.
     * Each map is joined into a string of the form |a|b|c|d and the two strings are compared
     * ignoring case. So descriptions Cassa and CASSA count as equal, and the two accounts' own ids
     * are never compared.
     */
    static boolean equalsConto(Map conto1, Map conto2) {
        List<String> campi = new ArrayList();
        campi.add("id_padre");
        campi.add("descrizione");
        campi.add("richiesta_clifor");
        campi.add("richiesta_iva");

        String conto1s = "";
        for (String campo : campi) {
            conto1s += "|" + CastUtils.toString(conto1.get(campo));
        }

        String conto2s = "";
        for (String campo : campi) {
            conto2s += "|" + CastUtils.toString(conto2.get(campo));
        }


        if (!conto1s.equalsIgnoreCase(conto2s)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Gives "!" when PNCache does not know conto, and an empty string otherwise. It is put in
     * front of each preview line, so a missing account stands out in the text.
     */
    private static String segnalaProblemaConto(String conto) {
        if (!PNCache.esiste(conto)) {
            return "!";
        }

        return "";
    }  
  
    
    /**
     * Loads the accounting settings JSON into param. Blank or missing JSON leaves param as it was.
     * A parse error, or a top level that is not an object (failing the JSONObject cast), is thrown
     * to the caller.
     */
    public static void caricaImpostazioni() throws Exception {
        String json = cu.s(dbu.getObject(Db.getConn(), "select json_param_contab from dati_azienda"));
        if (json != null && StringUtils.isNotBlank(json)) {
            JSONParser parser = new JSONParser();
            param = (JSONObject)parser.parse(json);
        }
    }
    
    /**
     * Overload for normal use: it writes, or only previews, without collecting the rows for
     * return.
     */
    public static EsitoRegistrazione generaRegistrazione(Connection conn, final String tabella, final Integer id, final boolean solo_anteprima) throws Exception {
        return generaRegistrazione( conn,  tabella,  id,  solo_anteprima, false);
    }

    /**
     * Genera la registrazione in prima nota
     * - se ritorna == true le righe vengono restituite invece di essere scritte
     */
    public static EsitoRegistrazione generaRegistrazione(Connection conn, final String tabella, final Integer id, final boolean solo_anteprima, final boolean ritorna) throws Exception {
        
        if (id == 93) {
            System.out.println("debug");
        }
        
        // Three modes. solo_anteprima only builds the preview text. ritorna collects the rows as
        // maps in retlist without touching the database. Otherwise old registrations for the
        // document are deleted and a new header and its rows are inserted. ret.esito stays false
        // until the very end, so every early return reports failure, and in write mode those
        // returns call annullaRegistrazione to drop the header started here.
        EsitoRegistrazione ret = new EsitoRegistrazione();
        
        // Filled only in ritorna mode. The last-row rounding correction near the end edits
        // whichever map was added last, so the order in which rows are added matters.
        List<Map> retlist = new ArrayList();

        ret.esito = false;
        // A table name ending in _acquisto, such as test_fatt_acquisto, selects purchase handling:
        // the supplier column, the FA/NF causali and mirrored sides.
        boolean acquisto = tabella.endsWith("_acquisto");
        String causale = (acquisto) ? CAUSALE_Fattura_acquisto : CAUSALE_Fattura_vendita;

        String anteprima = "";

        String campo_clifor = (acquisto) ? "fornitore" : "cliente";
        String campo_totale_imponibile = (acquisto) ? "imponibile" : "totale_imponibile";
        String campo_totale_iva = (acquisto) ? "iva" : "totale_iva";
        String campo_totale = (acquisto) ? "importo" : "totale";
        String campo_id_test_fatt = (acquisto) ? "id_test_fatt_acquisto" : "id_test_fatt";

        // The query returns one row per IVA detail entry of the document, each repeating the
        // header columns. m takes the header values from the first row, and the IVA section later
        // loops over all of list. An id with no header row makes list.get(0) throw.
        String sql = getSqlTestataDoc(tabella, id);

        System.out.println("sql list = " + sql);
        List<Map> list = DbUtils.getListMap(Db.getConn(), sql);
        Map m = list.get(0);
        
        if (m.get("numero").equals(250)) {
            System.out.println("stop");
        }

        // aggiusto la causale se necessario
        if (param != null && StringUtils.isNotBlank(cu.s(param.get("causaleAcqCee")))) {
            // With causaleAcqCee configured, a purchase from an EU country other than Italy uses
            // that causale. If the document turns out to be a credit note, the step below still
            // replaces it with NF.
            String paese = cu.s(m.get("paese"));
            if (acquisto && !InvoicexUtil.isIta(paese) && InvoicexUtil.isCee(paese)) {
                causale = cu.s(param.get("causaleAcqCee"));
            }
        }

        // Header map. It collects data, causale, descrizione, the document link and esercizio, and
        // gets numero only in write mode, just before the insert.
        Map mit = new HashMap();

        mit.put("data", m.get("data"));

        // sconti su tutta la fattura
        Double sconto_a_importo = cu.toDouble0(m.get("sconto_a_importo"));
        // Each header discount becomes a multiplier: sconto1 of 10 gives (100 - 10) / 100 = 0.9,
        // and an empty discount gives 1.0. The row groups are multiplied by these in turn.
        double sconto1 = (100D - cu.toDouble0(m.get("sconto1"))) / 100D;
        double sconto2 = (100D - cu.toDouble0(m.get("sconto2"))) / 100D;
        double sconto3 = (100D - cu.toDouble0(m.get("sconto3"))) / 100D;
        Double totale = cu.toDouble0(m.get(campo_totale));
        double totale_imponibile = cu.toDouble0(m.get("totale_imponibile"));
        double totale_imponibile_pre_sconto = cu.toDouble0(m.get("totale_imponibile_pre_sconto"));
        double totale_ivato_pre_sconto = cu.toDouble0(m.get("totale_ivato_pre_sconto"));
        boolean prezzi_ivati = false;
        if (CastUtils.toBoolean(m.get("prezzi_ivati"))) {
            prezzi_ivati = true;
        }
        Double totale_da_pagare = null;
        Double totale_ritenuta = null;
        Double totale_rivalsa = null;
        if (main.pluginRitenute) {
                totale_da_pagare = cu.toDouble0(m.get("totale_da_pagare"));
                totale_ritenuta = cu.toDouble0(m.get("totale_ritenuta"));
                totale_rivalsa = cu.toDouble0(m.get("totale_rivalsa"));
        }

        // This is the part of the pre-discount taxable amount left after the amount discount: 900
        // out of 1000 gives 0.9, applied to every row group and expense. With rivalsa included in
        // IVA, the rivalsa is taken out of both sides, so a rivalsa of 40 gives 860 / 960, about
        // 0.8958. A zero pre-discount total keeps the factor at 1.
        double sconto_a_importo_perc = 1d;
        if (totale_imponibile_pre_sconto != 0d) {
            sconto_a_importo_perc = totale_imponibile / totale_imponibile_pre_sconto;
            
            // se la rivalsa e' inclusa in iva la escludo dal calcolo della proporzione
            if (totale_rivalsa != null && cu.toBoolean(main.getGlobDatiAzienda("includi_rivalsa_in_iva", true))) {
                sconto_a_importo_perc = (totale_imponibile - totale_rivalsa) / (totale_imponibile_pre_sconto - totale_rivalsa);
            }
        }

        // vedo se si tratta di una nota di credito
        boolean nota_di_credito = false;
        // tipo_fattura 3 and 9 set the credit-note flag here. That flips every dare/avere side
        // below and switches the causale to NC or NF.
        Integer i_tipo_fattura = CastUtils.toInteger0(m.get("tipo_fattura"));
        if (i_tipo_fattura != null && (i_tipo_fattura == 3 || i_tipo_fattura == 9)) {
            nota_di_credito = true;

            // nel mentre aggiusto la causale
            causale = (acquisto) ? CAUSALE_NC_acquisto : CAUSALE_NC_vendita;
        }

        mit.put("causale", causale);

        String dec_tipo_fattura = dbFattura.getDescTipoFattura(i_tipo_fattura);
        // numero gets a "serie/" prefix only when serie is not blank: serie A with numero 15 gives
        // A/15, and no serie gives 15. numero_esterno does the same with the supplier's serie_doc
        // and numero_doc.
        String numero = ((StringUtils.isBlank(cu.s(m.get("serie")))) ? "" : (m.get("serie") + "/")) + m.get("numero");
        String numero_esterno = ((StringUtils.isBlank(cu.s(m.get("serie_doc")))) ? "" : (m.get("serie_doc") + "/")) + m.get("numero_doc");
        // Gives "<type> num.<numero> del <date> a <ragione_sociale>"; purchases use "da" and add
        // the supplier's own number and date in brackets.
        String descrizione = dec_tipo_fattura + " num." + numero + " del " + DateUtils.formatDateIta((Date) m.get("data")) + " " + ((acquisto) ? "da" : "a") + " " + m.get("ragione_sociale");

        if (acquisto) {
            descrizione += " (num. esterno " + numero_esterno + " del " + DateUtils.formatDateIta((Date) m.get("data_doc")) + ")";
        }
        
        // descrizioni specifiche per il plugin Toysforyou
        if (main.pluginAttivi.indexOf("pluginToysforyou") >= 0) {
            if (!acquisto) {
                if (i_tipo_fattura == 3) {
                    descrizione = "Emessa Nota di Credito a Cliente";
                } else {
                    descrizione = "Emessa Nostra Fattura";
                }
            } else {
                String paese = cu.s(m.get("paese"));
                if (!InvoicexUtil.isIta(paese) && InvoicexUtil.isCee(paese)) {
                    descrizione = "Ric. Fattura Fornitore CEE da Autofatturare";
                } else if (i_tipo_fattura == 9) {
                    descrizione = "Ricevuta Vostra Nota di Credito";
                } else {
                    descrizione = "Ricevuta Vostra Fattura";
                }
            }
        }

        

        mit.put("descrizione", descrizione);
        mit.put(campo_id_test_fatt, id);

        // esercizio in base alla data del documento
        mit.put("esercizio", getEsercizioDaData(cu.toDate(m.get("data"))));

        // id_ins stays null in preview and ritorna modes, so rows built there carry id_padre null
        // and annullaRegistrazione does nothing. id_ins_riga_imponibile remembers the last
        // inserted revenue, cost or expense row, which later takes any small rounding difference.
        Integer id_ins = null;
        Integer id_ins_riga_imponibile = null;
        
        double totale_dare = 0;
        double totale_avere = 0;
        double dare = 0d;
        double avere = 0d;

        // The document's old registration is deleted first. If that fails, nothing new is written
        // and the error text is added to the preview.
        if (!solo_anteprima && !ritorna) {
            //  scrivo solo se la cancellazione avviene regolarmente
            sql = "delete from pn_registrazioni where " + campo_id_test_fatt + " = " + id;
            try {
                DbUtils.tryExecQuery(conn, sql);
            } catch (Exception e) {
                e.printStackTrace();
                ret.anteprima += "Errore nell'eliminazione delle registrazioni precedenti: " + e.toString();
                return ret;
            }

            // prendo l'ultimo numero di esercizio
            int ultimo_numero = PNUtil.getUltimoNumeroDaEsercizio(conn, PNUtil.getEsercizioDaData(cu.toDate(m.get("data"))));
            // Numbering runs within the exercise of the document date: if that exercise's highest
            // numero is 41, the new registration gets 42.
            mit.put("numero", (ultimo_numero + 1));

            sql = "insert into pn_registrazioni set " + DbUtils.prepareSqlFromMap(mit);
            System.out.println("sql = " + sql);
            DbUtils.tryExecQuery(conn, sql);
            // LAST_INSERT_ID is read on the same connection as the insert, which is the scope
            // MySQL gives it. A null result stops the run before any row is written.
            id_ins = CastUtils.toInteger(DbUtils.getObject(conn, "select LAST_INSERT_ID()"));
            if (id_ins == null) {
                ret.anteprima += " !!! problema LAST_INSERT_ID";
                return ret;
            }
        }

        // indare is true for a sale invoice and for a purchase credit note. In that case the
        // customer or supplier goes in dare and the revenue, cost, expense and IVA rows in avere.
        // For a purchase invoice or a sale credit note every side is mirrored.
        boolean indare = (!acquisto && !nota_di_credito) || (acquisto && nota_di_credito);
        int riga = 1;

        // Heading of the preview text; every posting below adds one line in the same columns
        // through generaRegistrazioneAnteprima.
        anteprima += StringUtils.rightPad("   Conto/Descrizione", 50) + "            Dare          Avere  Iva\n";

        // CLIENTE / FORNITORE
        totale = cu.toDouble0(m.get("totale"));
        
        // With the withholding plugin on, the counterpart is posted at totale_da_pagare when that
        // is not zero. The withholding row below goes on the same side and makes up the difference
        // to the gross total.
        if (main.pluginRitenute && totale_da_pagare != null && totale_da_pagare != 0) {
            totale = totale_da_pagare;
        }

        // The standard CLI or FOR account is the default; an account set on the document header,
        // read as conto_clifor, replaces it.
        String conto = PNStdCache.getConto("CLI");
        if (acquisto) {
            conto = PNStdCache.getConto("FOR");
        }

        String conto_clifor = cu.toString(m.get("conto_clifor"));
        if (StringUtils.isNotBlank(conto_clifor)) {
            conto = conto_clifor;
        }

        // Rounded to cents before posting, so the balance check near the end compares cent
        // amounts.
        totale = Util.round(totale, 2);

        if (indare) {
            dare = totale;
            totale_dare += totale;
            avere = 0d;
        } else {
            dare = 0d;
            avere = totale;
            totale_avere += totale;
        }

        // A zero total posts no counterpart. An unknown account stops the run: the preview gets a
        // starred line, messaggio_errore names the account, and in write mode the header already
        // inserted is removed. Every posting block below repeats this check.
        if (totale != 0d) {


            anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto), dare, avere, "");
            if (!PNCache.esiste(conto)) {
                ret.esito = false;
                ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                ret.anteprima = anteprima;
                annullaRegistrazione(conn, id_ins);
                return ret;
            }
            if (!solo_anteprima) {

                Map mir = new HashMap();
                mir.put("id_padre", id_ins);
                mir.put("riga", riga);
                riga++;
                mir.put("conto", conto);
                // clifor is stored only on counterpart rows and on the split-payment reversal row,
                // which ties those rows to the customer or supplier.
                mir.put("clifor", m.get("clifor"));
                if (indare) {
                    mir.put("dare", totale);
                } else {
                    mir.put("avere", totale);
                }
                // In ritorna mode each row is tagged with tiporec, so the export can pick out the
                // counterpart rows ("cliente") and the revenue or cost rows ("contropartita").
                if (ritorna) {
                    mir.put("tiporec", "cliente");
                    retlist.add(mir);
                } else {
                    sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                    DbUtils.tryExecQuery(conn, sql);
                }

            }
        }


        // RIGHE
        String tab_righe = Db.getNomeTabRdaTabT(tabella);
        // Row groups by account and IVA code, and for purchases also by deductible percentage, so
        // each distinct combination becomes one revenue or cost posting. Rows with no conto share
        // the empty group and fall back to the standard RIC or ACQ account.
        sql = "select IFNULL(conto, '') as conto, r.iva ";
        sql += (acquisto) ? ", IFNULL(iva_deducibile,100) as iva_deducibile" : "";

        sql += ", sum(totale_imponibile) as somma_totale_imponibile";
        sql += ", sum(totale_ivato) as somma_totale_ivato";
        sql += " , sum(totale_imponibile_netto - prezzo_netto_totale) as sconto ";
        
        sql += " , sum(totale_imponibile_netto) as somma_totale_imponibile_netto ";
        sql += " , i.percentuale as iva_perc";
        sql += " from " + tab_righe + " r";
        sql += " left join codici_iva i on r.iva = i.codice";
        sql += " where id_padre = " + id;
        sql += " group by IFNULL(conto,''), r.iva "+ ((acquisto) ? ", IFNULL(iva_deducibile,100)" : "");

        List<Map> listrighe = DbUtils.getListMap(Db.getConn(), sql);
        int numriga = 0;

        for (Map mr : listrighe) {

            numriga++;

            System.out.println("mr = " + mr);

            conto = PNStdCache.getConto("RIC");
            if (acquisto) {
                conto = PNStdCache.getConto("ACQ");
            }

            String conto_articolo = cu.toString(mr.get("conto"));
            if (StringUtils.isNotBlank(conto_articolo)) {
                conto = conto_articolo;
            }

            double imponibile_conto = cu.toDouble0(mr.get("somma_totale_imponibile"));
            double ivato_conto = cu.toDouble0(mr.get("somma_totale_ivato"));
            
            // sconto attivo
            imponibile_conto = imponibile_conto * sconto1;
            // Header discounts multiply one after another: 200 with sconto1 10 and sconto2 5
            // becomes 200 × 0.9 × 0.95 = 171, and is then multiplied by sconto_a_importo_perc. The
            // gross amount gets the same factors.
            imponibile_conto = imponibile_conto * sconto2;
            imponibile_conto = imponibile_conto * sconto3;
            imponibile_conto = imponibile_conto * sconto_a_importo_perc;

            ivato_conto = ivato_conto * sconto1;
            ivato_conto = ivato_conto * sconto2;
            ivato_conto = ivato_conto * sconto3;
            ivato_conto = ivato_conto * sconto_a_importo_perc;

            imponibile_conto = Util.round(imponibile_conto, 2);
            ivato_conto = Util.round(ivato_conto, 2);
            
            double iva_iva = 0d;

            // With VAT-inclusive prices the tax is taken out of the gross: 122 at 22% gives 122 ×
            // 22 / 122 = 22 of tax and 100 taxable. Otherwise the tax is taxable × rate: 100 at
            // 22% gives 22. Each step is rounded to cents.
            if (prezzi_ivati) {
                double ivato_imposta = ivato_conto * cu.d0(mr.get("iva_perc")) / (100d + cu.d0(mr.get("iva_perc"))) ;
                ivato_imposta = Util.round(ivato_imposta, 2);
                iva_iva = ivato_imposta;
                imponibile_conto = ivato_conto - ivato_imposta;
                imponibile_conto = Util.round(imponibile_conto, 2);
            } else {
                iva_iva = imponibile_conto / 100d * cu.d0(mr.get("iva_perc"));
                iva_iva = Util.round(iva_iva, 2);
            }
            
            // Keeps the taxable amount before any non-deductible IVA is added, for the row's IVA
            // columns.
            double imponibile_iva = imponibile_conto;
            
            Double iva_perc_ded = 0d;
            Double iva_perc_ind = 0d;
            
            // Purchases only. The non-deductible part of the IVA is a cost and is added to this
            // account's amount. Taxable 100 at 22% with 40% deductible gives tax 22, of which 60%
            // is 13.20, so 113.20 is posted. A null deductible percentage counts as 100 and adds
            // nothing.
            if (acquisto) {
                iva_perc_ded = cu.d(mr.get("iva_deducibile"));
                if (iva_perc_ded == null) {
                    iva_perc_ded = 100d;
                }
                iva_perc_ind = (100d - iva_perc_ded);
                
                if (iva_perc_ind > 0) {

                    double iva_importo = imponibile_conto / 100d * cu.d0(mr.get("iva_perc"));
                    iva_importo = Util.round(iva_importo, 2);

                    double iva_ind = iva_importo * (iva_perc_ind / 100);

                    // aggiungo il prezzo della iva indeducibile all'imponibile
                    imponibile_conto = imponibile_conto + iva_ind;

                    imponibile_conto = Util.round(imponibile_conto, 2);
                }
                
            }
            
            // A group that comes to zero posts nothing. Revenue or cost goes on the side opposite
            // the counterpart: avere for sales, dare for purchases.
            if (imponibile_conto != 0d) {

                if (indare) {
                    dare = 0d;
                    avere = imponibile_conto;
                    totale_avere += imponibile_conto;
                } else {
                    dare = imponibile_conto;
                    avere = 0d;
                    totale_dare += imponibile_conto;
                }
                anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto), dare, avere, cu.s(mr.get("iva")));
                if (!PNCache.esiste(conto)) {
                    ret.esito = false;
                    ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                    anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                    ret.anteprima = anteprima;
                    annullaRegistrazione(conn, id_ins);
                    return ret;
                }
                if (!solo_anteprima) {

                    Map mir = new HashMap();
                    mir.put("id_padre", id_ins);
                    mir.put("riga", riga);
                    riga++;
                    mir.put("conto", conto);
                    mir.put("iva", mr.get("iva"));
                    mir.put("iva_perc", mr.get("iva_perc"));

                    if (acquisto) {
                        mir.put("iva_perc_deducibile", iva_perc_ded);
                        mir.put("iva_perc_indeducibile", iva_perc_ind);
                    }

                    // The IVA columns hold the taxable amount before the non-deductible part and
                    // the computed tax, while dare or avere hold the amount including the
                    // non-deductible cost.
                    mir.put("iva_imponibile", imponibile_iva);
                    mir.put("iva_importo_iva", iva_iva);
                    
                    if (indare) {
                        mir.put("avere", imponibile_conto);
                    } else {
                        mir.put("dare", imponibile_conto);
                    }
                    if (ritorna) {
                        mir.put("tiporec", "contropartita");
                        retlist.add(mir);
                    } else {
                        sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                        DbUtils.tryExecQuery(conn, sql);
                        // Remembered so that a small difference found at the balance check can be
                        // moved onto this row.
                        id_ins_riga_imponibile = CastUtils.toInteger(DbUtils.getObject(conn, "select LAST_INSERT_ID()"));
                    }
                }
            }
            
        }

        // ripartizione delle spese per codice iva
        Map<String, Double> proporzioniIva = null;
        
        // Expenses are split across IVA codes only when the document has transport or collection
        // expenses. If the expense IVA code in force at the document date loads, it takes 100%;
        // otherwise each code gets its share of the line totals. Without expenses proporzioniIva
        // stays null, and the expense blocks below run only when their expense is not zero.
        if (cu.toDouble0(m.get("spese_trasporto")) != 0d || cu.toDouble0(m.get("spese_incasso")) != 0d) {
            String codiceIvaSpese = InvoicexUtil.getIvaSpesePerData(cu.toDate(m.get("data")));

            Iva ivaSpese = new Iva();
            boolean ripartire_spese = false;
            proporzioniIva = new HashMap();
            if (ivaSpese.load(Db.INSTANCE, codiceIvaSpese)) {
                proporzioniIva.put(codiceIvaSpese, 100d);
            } else {
                
                // trovo le percentuali in base se prezzi ivati oppure no
                    sql = "select conto, sum(prezzo_ivato_netto_totale) as somma_totale_ivato, sum(prezzo_netto_totale) as somma_totale, iva";
                    sql += " from " + tab_righe;
                    sql += " where id_padre = " + id;
                    sql += " group by iva";
                    System.out.println("sql = " + sql);
                    listrighe = DbUtils.getListMap(Db.getConn(), sql);

                    // Line totals leave out the expenses: the pre-discount total minus transport
                    // and collection expenses. Lines worth 600 at 22% and 400 at 10% against a
                    // total of 1000 give shares of 60 and 40 percent.
                    double totale_ivato_righe = totale_ivato_pre_sconto - cu.toDouble0(m.get("spese_trasporto")) - cu.toDouble0(m.get("spese_incasso"));
                    double totale_righe = totale_imponibile_pre_sconto - cu.toDouble0(m.get("spese_trasporto")) - cu.toDouble0(m.get("spese_incasso"));

                    for (Map mr : listrighe) {
                            double somma_totale_ivato_iva = cu.toDouble0(mr.get("somma_totale_ivato"));
                            double somma_totale_iva = cu.toDouble0(mr.get("somma_totale"));

                            // When rivalsa is included in IVA, it is added to the group whose rate
                            // equals the standard rate at the document date. That rate is 20, 21
                            // or 22 depending on two cutoff dates. For the gross total the rivalsa
                            // is grossed up by the rate: 100 of rivalsa at 22% adds 122.
                            if (cu.toBoolean(main.getGlobDatiAzienda("includi_rivalsa_in_iva", true))) {
                                
                                // la rivalsa va sommata al totale della riga con l'iva ordinaria in vigore alla data

                                double iva_std = 22d;
                                Date data = cu.toDate(m.get("data"));
                                if (data != null && data.before(DateUtils.getOnlyDate(2011, 9, 17))) {
                                    iva_std = 20d;
                                } else if (data != null && data.before(DateUtils.getOnlyDate(2013, 10, 1))) {
                                    iva_std = 21d;
                                }

                                try {
                                    double perc_iva = cu.toDouble0(DbUtils.getObject(Db.getConn(), "select percentuale from codici_iva where codice = " + Db.pc(cu.toString(mr.get("iva")), Types.VARCHAR)));
                                    if (perc_iva == iva_std) {
                                        somma_totale_ivato_iva += (totale_rivalsa * (1 + (iva_std / 100)));
                                        somma_totale_iva += totale_rivalsa;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                    
                            // VAT-inclusive documents use the gross share of each code and the
                            // others the net share, so each share is measured the same way as that
                            // document's prices.
                            if (prezzi_ivati) {
                                proporzioniIva.put(cu.toString(mr.get("iva")), 100D * somma_totale_ivato_iva / totale_ivato_righe);
                            } else {
                                proporzioniIva.put(cu.toString(mr.get("iva")), 100D * somma_totale_iva / totale_righe);
                            } 
                    }
                    
                    System.out.println("proporzioniIvaPrezziIvati = " + proporzioniIva);
            }
        }
        
        // SPESE TRASPORTO
        Double totale_spese_trasporto = cu.toDouble0(m.get("spese_trasporto"));
        // Transport expenses are scaled by the amount-discount factor and posted once per IVA
        // share to RIC-TRA or ACQ-TRA. With 50 of expenses and shares of 60 and 40, the rows are
        // 30 and 20. With VAT-inclusive prices the 30 at 22% becomes 100 × 30 / 122 = 24.59.
        if (totale_spese_trasporto != 0) {
            
            totale_spese_trasporto = totale_spese_trasporto *sconto_a_importo_perc;
            
            conto = PNStdCache.getConto("RIC-TRA");
            if (acquisto) {
                conto = PNStdCache.getConto("ACQ-TRA");
            }

            // totale spese al netto dell'iva
            double totale_spese = 0d;
            
            // determino la singola riga imponibile per ciascuna iva
            for (Map.Entry<String, Double> entry : proporzioniIva.entrySet()) {
                String codice_iva_prop = entry.getKey();
                Double perc_prop = entry.getValue();

                // imp_conto = imponibile per tale voce e iva
                double imp_conto = totale_spese_trasporto * perc_prop / 100;

                double perc_iva = 0d;

                try {
                    // Rate of this share's IVA code. A failing lookup is printed and the rate is
                    // taken as 0%.
                    perc_iva = cu.toDouble0(DbUtils.getObject(Db.getConn(), "select percentuale from codici_iva where codice = " + Db.pc(codice_iva_prop, Types.VARCHAR)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // se prezzi ivati, andiamo a togliere l'iva per arrivare all'imponibile
                if (prezzi_ivati) {
                    imp_conto = 100 * imp_conto / (100 + perc_iva);
                }

                // The two variables hold the same rounded amount: imp_conto goes into the IVA
                // columns, and totale drives dare/avere and the running sums.
                imp_conto = Util.round(imp_conto, 2);
                totale = Util.round(imp_conto, 2);

                if (indare) {
                    dare = 0d;
                    avere = totale;
                    totale_avere += totale;
                } else {
                    dare = totale;
                    totale_dare += totale;
                    avere = 0d;
                }

                anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto), dare, avere, codice_iva_prop);
                if (!PNCache.esiste(conto)) {
                    ret.esito = false;
                    ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                    anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                    ret.anteprima = anteprima;
                    annullaRegistrazione(conn, id_ins);
                    return ret;
                }

                if (!solo_anteprima) {
                    Map mir = new HashMap();
                    mir.put("id_padre", id_ins);
                    mir.put("riga", riga);
                    riga++;
                    mir.put("conto", conto);
                    mir.put("iva", codice_iva_prop);
                    mir.put("iva_perc", perc_iva);
                    
                    mir.put("iva_imponibile", imp_conto);
                    // The row's IVA is taxable × rate, rounded to cents: 24.59 at 22% gives 5.41.
                    mir.put("iva_importo_iva", Util.round(imp_conto / 100 * perc_iva, 2));

                    if (indare) {
                        mir.put("avere", totale);
                    } else {
                        mir.put("dare", totale);
                    }

                    if (ritorna) {
                        mir.put("tiporec", "spese_trasporto");
                        retlist.add(mir);
                    } else {
                        sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                        DbUtils.tryExecQuery(conn, sql);
                        id_ins_riga_imponibile = CastUtils.toInteger(DbUtils.getObject(conn, "select LAST_INSERT_ID()"));
                    }
                    
                }
                
                totale_spese += imp_conto / (1 + (perc_iva/100));
            }
            
            totale = totale_spese;

        }



        // SPESE INCASSO
        
        Double totale_spese_incasso = cu.toDouble0(m.get("spese_incasso"));
        // Collection expenses use the same scaling and IVA split as transport, posted to RIC-INC
        // or ACQ-INC.
        if (totale_spese_incasso != 0) {

            totale_spese_incasso = totale_spese_incasso * sconto_a_importo_perc;
                        
            conto = PNStdCache.getConto("RIC-INC");
            if (acquisto) {
                conto = PNStdCache.getConto("ACQ-INC");
            }

            // totale spese al netto dell'iva
            double totale_spese = 0d;
            
            // determino la singola riga imponibile per ciascuna iva
            for (Map.Entry<String, Double> entry : proporzioniIva.entrySet()) {
                String codice_iva_prop = entry.getKey();
                Double perc_prop = entry.getValue();

                // imp_conto = imponibile per tale voce e iva
                double imp_conto = totale_spese_incasso * perc_prop / 100;

                double perc_iva = 0d;

                try {
                    perc_iva = cu.toDouble0(DbUtils.getObject(Db.getConn(), "select percentuale from codici_iva where codice = " + Db.pc(codice_iva_prop, Types.VARCHAR)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // se prezzi ivati, andiamo a togliere l'iva per arrivare all'imponibile
                if (prezzi_ivati) {
                    imp_conto = 100 * imp_conto / (100 + perc_iva);
                }

                imp_conto = Util.round(imp_conto, 2);

                totale = Util.round(imp_conto, 2);
                
                if (indare) {
                    dare = 0d;
                    avere = totale;
                    totale_avere += totale;
                } else {
                    dare = totale;
                    totale_dare += totale;
                    avere = 0d;
                }

                anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto), dare, avere, codice_iva_prop);
                if (!PNCache.esiste(conto)) {
                    ret.esito = false;
                    ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                    anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                    ret.anteprima = anteprima;
                    annullaRegistrazione(conn, id_ins);
                    return ret;
                }

                if (!solo_anteprima) {
                    Map mir = new HashMap();
                    mir.put("id_padre", id_ins);
                    mir.put("riga", riga);
                    riga++;
                    mir.put("conto", conto);
                    mir.put("iva", codice_iva_prop);
                    mir.put("iva_perc", perc_iva);
                    
                    mir.put("iva_imponibile", imp_conto);
                    mir.put("iva_importo_iva", Util.round(imp_conto / 100 * perc_iva, 2));

                    if (indare) {
                        mir.put("avere", totale);
                    } else {
                        mir.put("dare", totale);
                    }

                    if (ritorna) {
                        mir.put("tiporec", "spese_incasso");
                        retlist.add(mir);
                    } else {
                        sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                        DbUtils.tryExecQuery(conn, sql);
                        id_ins_riga_imponibile = CastUtils.toInteger(DbUtils.getObject(conn, "select LAST_INSERT_ID()"));
                    }
                    
                }

                totale_spese += imp_conto / (1 + (perc_iva/100));
            }
            
            totale = totale_spese;
        }

        // IVA
        // Verificare se Iva split payment
                
        boolean split_payment = cu.toBoolean(m.get("split_payment_doc"));
        System.out.println("split_payment = "+split_payment);
        
        
        // split_payment_doc comes from the joined test_fatt_xmlpa row, which getSqlTestataDoc adds
        // only for test_fatt. Purchases have no such column, so they take the ordinary IVA
        // accounts.
        Double totale_iva = cu.toDouble0(m.get("totale_iva"));

        // One IVA posting per IVA detail row. Split-payment documents use IVA-SPL, the others
        // IVA-VEN or IVA-ACQ. IVA sits on the same side as revenue or cost.
        for (Map mn : list) {
            System.out.println("mn:" + mn);
            deb.dump(mn);
            String codice_iva = (String) mn.get("codice_iva");
            double iva_debito_n = CastUtils.toDouble0(mn.get("iva_iva"));

            if (split_payment) {
                conto = PNStdCache.getConto("IVA-SPL");
            } else {
                conto = PNStdCache.getConto("IVA-VEN");
                if (acquisto) {
                    conto = PNStdCache.getConto("IVA-ACQ");
                }
            }

            iva_debito_n = Util.round(iva_debito_n, 2);

            if (indare) {
                dare = 0d;
                avere = iva_debito_n;
                totale_avere += iva_debito_n;
            } else {
                dare = iva_debito_n;
                avere = 0d;
                totale_dare += iva_debito_n;
            }

            // A zero IVA amount posts nothing here. The non-deductible split below runs anyway and
            // has its own zero check.
            if (iva_debito_n != 0d) {
                anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto) + " iva:" + codice_iva, dare, avere, codice_iva);
                if (!PNCache.esiste(conto)) {
                    ret.esito = false;
                    ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                    anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                    ret.anteprima = anteprima;
                    annullaRegistrazione(conn, id_ins);
                    return ret;
                }
                if (!solo_anteprima) {
                    Map mir = new HashMap();
                    mir.put("id_padre", id_ins);
                    mir.put("riga", riga);
                    riga++;
                    mir.put("conto", conto);
                    if (indare) {
                        mir.put("avere", iva_debito_n);
                    } else {
                        mir.put("dare", iva_debito_n);
                    }
                    
                    mir.put("iva", codice_iva);
                    mir.put("iva_perc", mn.get("perc_iva"));
                    
                    if (acquisto) {
                        mir.put("iva_perc_deducibile", mn.get("perc_deducibile"));
                        // A null perc_deducibile counts as 100, which gives 0% non-deductible.
                        mir.put("iva_perc_indeducibile", 100d - cu.d0(ju.ifNull(mn.get("perc_deducibile"),100d)));
                    }
                    
                    mir.put("iva_imponibile", mn.get("iva_imponibile"));
                    mir.put("iva_importo_iva", mn.get("iva_iva"));
                    
                    if (iva_debito_n != 0d) {
                        if (ritorna) {
                            mir.put("tiporec", "iva");
                            retlist.add(mir);
                        } else {
                            sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                            DbUtils.tryExecQuery(conn, sql);
                        }
                    }
                }
            }
            
            // When part of the IVA is not deductible, a second row on the same IVA account moves
            // that part to the opposite side, because the cost rows already include it. Tax 22
            // with 40% deductible splits into 8.80 and 13.20, and the reverse row carries 13.20.
            // Sales have no perc_deducibile, so they never reach this.
            Double perc_inded = 100d - cu.d0(ju.ifNull(mn.get("perc_deducibile"),100d));
            
            Double perc_ded = cu.d0(ju.ifNull(mn.get("perc_deducibile"),100d));

            // se presente indeducibile eseguo il conto adeguato
            if (perc_inded > 0d) {
                double iva_debito_n_ded = Util.round(iva_debito_n * (perc_ded / 100), 2);
                double iva_debito_n_ind = Util.round(iva_debito_n - iva_debito_n_ded, 2);
                

                if (indare) {
                    avere = 0d;
                    dare = iva_debito_n_ind;
                    totale_dare += iva_debito_n_ind;
                } else {
                    avere = iva_debito_n_ind;
                    totale_avere += iva_debito_n_ind;
                    dare = 0d;
                }

                if (iva_debito_n_ind != 0d) {
                    anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto) + " iva:" + codice_iva, dare, avere, codice_iva);
                    if (!PNCache.esiste(conto)) {
                        ret.esito = false;
                        ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                        anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                        ret.anteprima = anteprima;
                        annullaRegistrazione(conn, id_ins);
                        return ret;
                    }
                    
                    if (!solo_anteprima) {
                        Map mir = new HashMap();
                        mir.put("id_padre", id_ins);
                        mir.put("riga", riga);
                        riga++;
                        // The row description gives the non-deductible percentage, for example IVA
                        // indeducibile 60%.
                        mir.put("descrizione",  "IVA indeducibile "+FormatUtils.formatNum0_5Dec(100d - cu.d0(ju.ifNull(mn.get("perc_deducibile"),100d)))+"%");
                        mir.put("conto", conto);
                        if (indare) {
                            mir.put("dare", iva_debito_n_ind);
                        } else {
                            mir.put("avere", iva_debito_n_ind);
                        }
                        
                        mir.put("iva", codice_iva);
                        mir.put("iva_perc", mn.get("perc_iva"));
                        
                        mir.put("iva_perc_deducibile", mn.get("perc_deducibile"));
                        mir.put("iva_perc_indeducibile", 100d - cu.d0(ju.ifNull(mn.get("perc_deducibile"),100d)));
                       
                        mir.put("iva_imponibile", mn.get("iva_imponibile"));
                        mir.put("iva_importo_iva", mn.get("iva_iva"));
                        
                        if (iva_debito_n != 0d) {
                            if (ritorna) {
                                mir.put("tiporec", "iva");
                                retlist.add(mir);
                            } else {
                                sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                                DbUtils.tryExecQuery(conn, sql);
                            }
                        }
                    }
                }
            }
        }

        // split payment: l'iva viene stornata dal cliente sul conto iva split
        if (split_payment) {
            // Split payment: for each IVA amount the customer is credited and IVA-SPL debited,
            // with sides mirrored for credit notes. After this the split-payment account nets to
            // zero and the customer's balance equals the taxable amount.
            for (Map mn : list) {
                System.out.println("mn:" + mn);
                
                String codice_iva = (String) mn.get("codice_iva");
                double iva_debito_n = CastUtils.toDouble0(mn.get("iva_iva"));

                iva_debito_n = Util.round(iva_debito_n, 2);

                if (iva_debito_n != 0d) {

                    conto = PNStdCache.getConto("CLI");
                    conto_clifor = cu.toString(m.get("conto_clifor"));
                    if (StringUtils.isNotBlank(conto_clifor)) {
                        conto = conto_clifor;
                    }
                    if (indare) {
                        dare = 0d;
                        avere = iva_debito_n;
                        totale_avere += iva_debito_n;
                    } else {
                        dare = iva_debito_n;
                        avere = 0d;
                        totale_dare += iva_debito_n;
                    }

                    anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto) + " iva:" + codice_iva, dare, avere, "");
                    if (!PNCache.esiste(conto)) {
                        ret.esito = false;
                        ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                        anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                        ret.anteprima = anteprima;
                        annullaRegistrazione(conn, id_ins);
                        return ret;
                    }

                    if (!solo_anteprima) {
                        Map mir = new HashMap();
                        mir.put("id_padre", id_ins);
                        mir.put("riga", riga);
                        riga++;
                        mir.put("conto", conto);
                        mir.put("clifor", m.get("clifor"));
                        if (indare) {
                            mir.put("avere", iva_debito_n);
                        } else {
                            mir.put("dare", iva_debito_n);
                        }

                        if (iva_debito_n != 0d) {
                            if (ritorna) {
                                mir.put("tiporec", "iva");
                                retlist.add(mir);
                            } else {
                                sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                                DbUtils.tryExecQuery(conn, sql);
                            }
                        }
                    }

                    conto = PNStdCache.getConto("IVA-SPL");
                    if (indare) {
                        dare = iva_debito_n;
                        avere = 0d;
                        totale_dare += iva_debito_n;
                    } else {
                        dare = 0d;
                        avere = iva_debito_n;
                        totale_avere += iva_debito_n;
                    }

                    anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto) + " iva:" + codice_iva, dare, avere, codice_iva);
                    if (!PNCache.esiste(conto)) {
                        ret.esito = false;
                        ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                        anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                        ret.anteprima = anteprima;
                        annullaRegistrazione(conn, id_ins);
                        return ret;
                    }

                    if (!solo_anteprima) {
                        Map mir = new HashMap();
                        mir.put("id_padre", id_ins);
                        mir.put("riga", riga);
                        riga++;
                        mir.put("conto", conto);
                        if (indare) {
                            mir.put("dare", iva_debito_n);
                        } else {
                            mir.put("avere", iva_debito_n);
                        }
                        mir.put("iva", codice_iva);

                        if (iva_debito_n != 0d) {
                            if (ritorna) {
                                mir.put("tiporec", "iva");
                                retlist.add(mir);
                            } else {
                                sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                                DbUtils.tryExecQuery(conn, sql);
                            }
                        }
                    }

                }

            }
        }
        
        // Ritenute e rivalse
        if (main.pluginRitenute) {

                // Withholding goes on the counterpart's side, to the account from
                // getContoRitenuta. For a sale with total 1000, 800 to pay and a withholding of
                // 200, the customer gets 800 and the withholding account 200, both in dare.
                if (totale_ritenuta != 0) {

                        dare = 0d;
                        avere = 0d;
                        totale = totale_ritenuta;
                        

                        conto = PNUtil.getContoRitenuta(acquisto, cu.toString(m.get("ritenuta")));

                        totale = Util.round(totale, 2);

                        if (indare) {
                                dare = totale;
                                totale_dare += totale;
                                avere = 0d;
                        } else {
                                dare = 0d;
                                avere = totale;
                                totale_avere += totale;
                        }

                        if (totale != 0d) {

                                anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto), dare, avere, "");

                                if (!PNCache.esiste(conto)) {
                                        ret.esito = false;
                                        ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                                        anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                                        ret.anteprima = anteprima;
                                        annullaRegistrazione(conn, id_ins);
                                        return ret;
                                }

                                if (!solo_anteprima) {

                                        Map mir = new HashMap();
                                        mir.put("id_padre", id_ins);
                                        mir.put("riga", riga);
                                        riga++;
                                        mir.put("conto", conto);
                                        if (indare) {
                                                mir.put("dare", totale);
                                        } else {
                                                mir.put("avere", totale);
                                        }
                                        
                                        if (ritorna) {
                                            // Tagged "cliente" like the counterpart, so the export
                                            // writes it as a counterpart-type line as well.
                                            mir.put("tiporec", "cliente");
                                            retlist.add(mir);
                                        } else {
                                            sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                                            DbUtils.tryExecQuery(conn, sql);
                                        }

                                }
                        }
                }
                
                // rivalsa
                if (totale_rivalsa != 0) {

                    totale = 0d;
                    dare = 0d;
                    avere = 0d;
                    
                    conto = PNUtil.getContoRivalsa(acquisto, cu.toString(m.get("rivalsa")));
                    
                    // With sottrai_rivalsa (default false) the rivalsa is posted on the
                    // counterpart side. With includi_rivalsa_in_iva (default true) it is posted on
                    // the opposite side as extra revenue or cost. Both rows use the rivalsa
                    // account, so when both settings are on, the two rows offset each other.
                    boolean sottrai_rivalsa_da_totale = cu.toBoolean(main.getGlobDatiAzienda("sottrai_rivalsa", false));
                    if (sottrai_rivalsa_da_totale) {

                        totale = totale_rivalsa;
                        totale = Util.round(totale, 2);

                        if (indare) {
                                dare = totale;
                                totale_dare += totale;
                                avere = 0d;
                        } else {
                                dare = 0d;
                                avere = totale;
                                totale_avere += totale;
                        }

                        anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto), dare, avere, "");

                        if (!PNCache.esiste(conto)) {
                                ret.esito = false;
                                ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                                anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                                ret.anteprima = anteprima;
                                annullaRegistrazione(conn, id_ins);
                                return ret;
                        }

                        if (!solo_anteprima) {

                                Map mir = new HashMap();
                                mir.put("id_padre", id_ins);
                                mir.put("riga", riga);
                                riga++;
                                mir.put("conto", conto);
                                if (indare) {
                                        mir.put("dare", totale);
                                } else {
                                        mir.put("avere", totale);
                                }
                                
                                if (ritorna) {
                                    mir.put("tiporec", "cliente");
                                    retlist.add(mir);
                                } else {
                                    sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                                    DbUtils.tryExecQuery(conn, sql);
                                }

                        }                    
                    }

                    boolean aggiungi_rivalsa_a_imponibile = cu.toBoolean(main.getGlobDatiAzienda("includi_rivalsa_in_iva", true));
                    if (aggiungi_rivalsa_a_imponibile) {

                        totale = totale_rivalsa;
                        totale = Util.round(totale, 2);

                        if (indare) {
                                dare = 0d;
                                avere = totale;
                                totale_avere += totale;
                        } else {
                                dare = totale;
                                totale_dare += totale;
                                avere = 0d;
                        }

                        anteprima += PNUtil.segnalaProblemaConto(conto) + generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto), dare, avere, "");

                        if (!PNCache.esiste(conto)) {
                                ret.esito = false;
                                ret.messaggio_errore = "Conto '" + conto + "' inesistente";
                                anteprima += "*  Conto '" + conto + "' inesistente ********************************" + "\n\n";
                                ret.anteprima = anteprima;
                                annullaRegistrazione(conn, id_ins);
                                return ret;
                        }

                        if (!solo_anteprima) {

                                Map mir = new HashMap();
                                mir.put("id_padre", id_ins);
                                mir.put("riga", riga);
                                riga++;
                                mir.put("conto", conto);
                                if (indare) {
                                        mir.put("avere", totale);
                                } else {
                                        mir.put("dare", totale);
                                }
                                
                                if (ritorna) {
                                    mir.put("tiporec", "cliente");
                                    retlist.add(mir);
                                } else {
                                    sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                                    DbUtils.tryExecQuery(conn, sql);
                                }

                        }
                    
                    }
                    
                    
                }
        }	


        // Balance check. A difference of 0.10 or more in either direction fails the whole
        // registration. A smaller difference of at least one cent is moved onto one row.
        anteprima += "   --- controllo ---\n";
        anteprima += "   totale dare / avere : " + Util.round(totale_dare, 2) + " / " + Util.round(totale_avere, 2) + "\n";

        double diff = totale_dare - totale_avere;
        if (Math.abs(diff) >= 0.1) {
            if (Util.round(diff, 2) != 0d) {
                anteprima += "*  differenza          : " + Util.round(diff, 2) + "\n";
            }
            ret.esito = false;
            ret.messaggio_errore = "Errore nel confronto, differenza = " + Util.round(diff, 2);
            anteprima += "*  Errore nel confronto, differenza = " + Util.round(diff, 2) + "  ********************************" + "\n\n";
            ret.anteprima = anteprima;
            annullaRegistrazione(conn, id_ins);
            return ret;
        }

        // In write mode the difference goes to the last inserted revenue, cost or expense row. For
        // example, dare 122.00 against avere 121.97 gives a difference of 0.03. A row with no dare
        // gets avere + 0.03; any other row gets dare − 0.03. If no such row was inserted, nothing
        // is changed.
        if (Math.abs(Util.round(diff, 2)) >= 0.01) {

            try {
                if (!solo_anteprima) {
                    if (ritorna) {
                        // With ritorna the difference goes onto whatever row was added last. A row
                        // with a non-zero avere gets it on avere, otherwise it is taken off dare.
                        Map multima = retlist.get(retlist.size() - 1);
                        System.out.println("   riporto differenza: " + diff + " su riga:" + multima);
                        if (cu.toDouble0(multima.get("avere")) != 0d) {
                            multima.put("avere", cu.toDouble0(multima.get("avere")) + diff);
                        } else {
                            multima.put("dare", cu.toDouble0(multima.get("dare")) - diff);
                        }
                    } else {
                        // riporto la differenza sull'ultima riga imponibile inserita
                        if (id_ins_riga_imponibile != null) {
                            try {
                                // The row is read back to choose the side: a row whose dare is
                                // zero takes the difference on avere.
                                Map rec = DbUtils.getListMap(Db.getConn(), "select * from pn_registrazioni_righe where id = " + id_ins_riga_imponibile).get(0);
                                
                                String sql2 = "update pn_registrazioni_righe set ";
                                if (cu.toDouble0(rec.get("dare")) == 0) {
                                    sql2 += " avere = " + (cu.toDouble0(rec.get("avere")) + Util.round(diff,2));
                                } else {
                                    sql2 += " dare = " + (cu.toDouble0(rec.get("dare")) - Util.round(diff,2));
                                }
                                sql2 += " where id = " + id_ins_riga_imponibile;
                                System.out.println("sql rett = " + sql2);
                                DbUtils.tryExecQuery(Db.getConn(), sql2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // In preview nothing changes; a note tells the user the difference will be
                    // moved when the registration is generated.
                    anteprima += "*  verrà rettificato in generazione: " + Util.round(diff, 2) + "\n";
                    System.out.println("   riporto differenza: " + diff + " su ultima riga");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        anteprima += "\n";

        // Write mode stores the summed dare and avere totals on the header.
        if (!solo_anteprima && !ritorna) {
            mit = new HashMap();
            mit.put("totale_dare", totale_dare);
            mit.put("totale_avere", totale_avere);
            sql = "update pn_registrazioni set " + DbUtils.prepareSqlFromMap(mit) + " where id = " + id_ins;
            DbUtils.tryExecQuery(conn, sql);
        }

        // In ritorna mode the header map goes last in the rows list, tagged "testata", and is also
        // set on ritorno_testata for direct access.
        if (ritorna) {
            mit.put("tiporec", "testata");
            retlist.add(mit);
            
            ret.ritorno_testata = mit;
            ret.ritorno_righe = retlist;
        }
        
        ret.esito = true;
        ret.anteprima = anteprima;

        return ret;

    }

    public static EsitoRegistrazione generaRegistrazioneOld(Connection conn, final String tabella, final Integer id, final boolean solo_anteprima, final boolean ritorna) throws Exception {
        return null;
    }
    
    /**
     * Variant for the export layout. It puts the IVA inside each revenue, cost and expense row
     * (dare_iva or avere_iva with codice_iva) instead of posting it separately. Only tipo_fattura
     * 3 counts as a credit note, the amount discount is spread by each group's share, and IVA rows
     * come after the balance check. In ritorna mode the counterpart goes to ret.ritorno_clifor
     * instead of the rows list.
     */
    public static EsitoRegistrazione generaRegistrazioneDatevKoinos(Connection conn, final String tabella, final Integer id, final boolean solo_anteprima, final boolean ritorna) throws Exception {
        
        if (id == 71) {
            System.out.println("debug");
        }
        
        EsitoRegistrazione ret = new EsitoRegistrazione();
        
        List<Map> retlist = new ArrayList();

        ret.esito = false;
        boolean acquisto = tabella.endsWith("_acquisto");
        String causale = (acquisto) ? CAUSALE_Fattura_acquisto : CAUSALE_Fattura_vendita;

        String anteprima = "";

        String campo_clifor = (acquisto) ? "fornitore" : "cliente";
        String campo_totale_imponibile = (acquisto) ? "imponibile" : "totale_imponibile";
        String campo_totale_iva = (acquisto) ? "iva" : "totale_iva";
        String campo_totale = (acquisto) ? "importo" : "totale";
        String campo_id_test_fatt = (acquisto) ? "id_test_fatt_acquisto" : "id_test_fatt";

        // Builds its own header query without the discount multipliers, VAT-inclusive flag,
        // withholding columns or split payment, and joins the plain _iva detail even for
        // purchases.
        String sql = "select t.id, t.tipo_fattura, t.serie, t.numero, t.anno, t.data, " + campo_clifor + " as clifor, t.conto as conto_clifor" + ", t." + campo_totale_imponibile + " as totale_imponibile" + ", t." + campo_totale_iva + " as totale_iva" + ", t." + campo_totale + " as totale";

        sql += " , i.codice_iva, i.perc_iva, i.imponibile as iva_imponibile, i.iva as iva_iva, i.totale as iva_totale";
        sql += " , cf.ragione_sociale";
        sql += " , t.spese_incasso";
        sql += " , t.spese_trasporto";
        sql += " , t.sconto as sconto_a_importo";
        sql += " , t.totale_imponibile_pre_sconto";
        sql += " , t.totale_ivato_pre_sconto";

        sql += " from " + tabella + " t left join " + tabella + "_iva i on t.id = i.id_padre";
        sql += " left join clie_forn cf on t." + campo_clifor + " = cf.codice";
        sql += " where t.id = " + id;
        sql += " order by i.codice_iva";

        List<Map> list = DbUtils.getListMap(Db.getConn(), sql);
        Map m = list.get(0);

        Map mit = new HashMap();

        mit.put("data", m.get("data"));
        mit.put("causale", causale);
        
        // sconto su tutta la fattura
        Double sconto_a_importo = cu.toDouble0(m.get("sconto_a_importo"));
        double totale_imponibile_pre_sconto = cu.toDouble0(m.get("totale_imponibile_pre_sconto"));
        double totale_ivato_pre_sconto = cu.toDouble0(m.get("totale_ivato_pre_sconto"));
        

        // vedo se si tratta di una nota di credito
        boolean nota_di_credito = false;
        Integer i_tipo_fattura = CastUtils.toInteger0(m.get("tipo_fattura"));
        // In this variant only tipo_fattura 3 counts as a credit note.
        if (i_tipo_fattura != null && i_tipo_fattura == 3) {
            nota_di_credito = true;
        }

        String dec_tipo_fattura = dbFattura.getDescTipoFattura(i_tipo_fattura);

        // Purchases that are not credit notes are described simply as Fattura. The description
        // below uses " a " in both directions and adds the customer/supplier code in brackets.
        if (acquisto && !nota_di_credito) {
            dec_tipo_fattura = "Fattura";
        }
        String numero = ((StringUtils.isBlank(CastUtils.toString(m.get("serie")))) ? "" : (m.get("serie") + "/")) + m.get("numero");
        String descrizione = dec_tipo_fattura + " num." + numero + " del " + DateUtils.formatDateIta((Date) m.get("data")) + " a " + m.get("ragione_sociale") + " (" + m.get("clifor") + ")";

        mit.put("descrizione", descrizione);
        mit.put(campo_id_test_fatt, id);

        // esercizio in base alla data del documento
        mit.put("esercizio", getEsercizioDaData(cu.toDate(m.get("data"))));

        // controllare se quadra
        Integer id_ins = null;
        double totale_dare = 0d;
        double totale_avere = 0d;
        double dare = 0d;
        double avere = 0d;

        String conto = "";

        if (!solo_anteprima && !ritorna) {
            //  scrivo solo se la cancellazione avviene regolarmente
            sql = "delete from pn_registrazioni where " + campo_id_test_fatt + " = " + id;
            try {
                DbUtils.tryExecQuery(conn, sql);
            } catch (Exception e) {
                e.printStackTrace();
                ret.anteprima += "Errore nell'eliminazione delle registrazioni precedenti: " + e.toString();
                return ret;
            }


            // prendo l'ultimo numero di esercizio
            int ultimo_numero = PNUtil.getUltimoNumeroDaEsercizio(conn, PNUtil.getEsercizioDaData(cu.toDate(m.get("data"))));
            mit.put("numero", (ultimo_numero + 1));

            sql = "insert into pn_registrazioni set " + DbUtils.prepareSqlFromMap(mit);
            DbUtils.tryExecQuery(conn, sql);
            // The header is written the same way as in generaRegistrazione: old rows deleted, the
            // next number in the exercise, insert, then LAST_INSERT_ID.
            id_ins = CastUtils.toInteger(DbUtils.getObject(conn, "select LAST_INSERT_ID()"));
            if (id_ins == null) {
                ret.anteprima += " !!! problema LAST_INSERT_ID";
                return ret;
            }
        }

        int riga = 1;

        anteprima += StringUtils.rightPad("   Conto/Descrizione", 50) + "            Dare          Avere" + "\n";

        // CLIENTE / FORNITORE
        Double totale = cu.toDouble0(m.get("totale"));

        Double totale_imponibile = cu.toDouble0(m.get("totale_imponibile"));
        
        conto = PNStdCache.getConto("CLI");
        if (acquisto) {
            conto = PNStdCache.getConto("FOR");
        }

        String conto_clifor = cu.toString(m.get("conto_clifor"));
        if (StringUtils.isNotBlank(conto_clifor)) {
            conto = conto_clifor;
        }

        boolean indare = (!acquisto && !nota_di_credito) || (acquisto && nota_di_credito);

        if (indare) {
            dare = totale;
            avere = 0d;
        } else {
            dare = 0d;
            avere = totale;
        }

        // Unlike generaRegistrazione, the counterpart counts toward the totals only outside
        // preview, and no check is made that the account exists.
        if (totale != 0d) {
            
            anteprima += PNUtil.generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto), dare, avere, "");
            if (!solo_anteprima) {

                Map mir = new HashMap();
                mir.put("id_padre", id_ins);
                mir.put("riga", riga);
                riga++;
                mir.put("conto", conto);
                mir.put("clifor", m.get("clifor"));
                if (indare) {
                    mir.put("dare", totale);
                    totale_dare += totale;
                } else {
                    mir.put("avere", totale);
                    totale_avere += totale;
                }
                if (ritorna) {
                    mir.put("tiporec", "clifor");
                    ret.ritorno_clifor = mir;
                } else {
                    sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                    DbUtils.tryExecQuery(conn, sql);
                }
            }
        }


        // RIGHE
        String tab_righe = Db.getNomeTabRdaTabT(tabella);
        // Groups by conto and IVA code using prezzo_netto_unitario × quantita, before the amount
        // discount is spread below.
        sql = "select conto, sum(prezzo_netto_unitario * quantita) as somma_totale_imponibile, iva";
        sql += " from " + tab_righe;
        sql += " where id_padre = " + id;
        sql += " group by conto, iva";
        System.out.println("sql = " + sql);

        List<Map> listrighe = DbUtils.getListMap(Db.getConn(), sql);
        int numriga = 0;
        double totale_righe = 0d;
        for (Map mr : listrighe) {

            numriga++;

            System.out.println("mr = " + mr);

            conto = PNStdCache.getConto("RIC");
            if (acquisto) {
                conto = PNStdCache.getConto("ACQ");
            }

            String conto_articolo = cu.toString(mr.get("conto"));
            if (StringUtils.isNotBlank(conto_articolo)) {
                conto = conto_articolo;
            }

            double imponibile_conto = cu.toDouble0(mr.get("somma_totale_imponibile"));
            
            // The amount discount is spread by each group's share of the line total. A group of
            // 400 out of 1000 is 40%, so a discount of 50 removes 50 / 100 × 40 = 20, leaving 380.
            if (sconto_a_importo != 0d) {
                
                double totale_imponibile_righe = totale_imponibile_pre_sconto - cu.toDouble0(m.get("spese_trasporto")) - cu.toDouble0(m.get("spese_incasso"));

                double perc_prop_sconto = imponibile_conto * 100d / totale_imponibile_righe;
                System.out.println("perc_prop_sconto = "+perc_prop_sconto);
                
                double sconto_da_togliere = (sconto_a_importo / 100d) * perc_prop_sconto;
                System.out.println("sconto_da_togliere = "+sconto_da_togliere);

                imponibile_conto -= sconto_da_togliere;
                
            }
            
            imponibile_conto = Util.round(imponibile_conto, 2);

            totale_righe += imponibile_conto;            
            
            
            String codice_iva = cu.toString(mr.get("iva"));
            double perc_iva = 0d;
            try {
                perc_iva = cu.toDouble0(DbUtils.getObject(Db.getConn(), "select percentuale from codici_iva where codice = " + Db.pc(codice_iva, Types.VARCHAR)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The group's IVA comes from the code's rate here rather than from the IVA detail, and
            // taxable plus IVA together go into the totals.
            double iva_conto = imponibile_conto * perc_iva / 100d;
            iva_conto = Util.round(iva_conto, 2);

            if (imponibile_conto != 0d) {

                if (indare) {
                    dare = 0d;
                    avere = imponibile_conto;
                } else {
                    dare = imponibile_conto;
                    avere = 0d;
                }
                if (!solo_anteprima) {
                    Map mir = new HashMap();
                    mir.put("id_padre", id_ins);
                    mir.put("riga", riga);
                    riga++;
                    mir.put("conto", conto);
                    mir.put("codice_iva", codice_iva);
                    if (indare) {
                        mir.put("avere", imponibile_conto);
                        mir.put("avere_iva", iva_conto);
                        totale_avere += imponibile_conto + iva_conto;
                    } else {
                        mir.put("dare", imponibile_conto);
                        mir.put("dare_iva", iva_conto);
                        totale_dare += imponibile_conto + iva_conto;
                    }

                    anteprima += "\n" + "righe          : " + conto + " " + StringUtils.leftPad(FormatUtils.formatEuroItaMax5(imponibile_conto), 15)
                            + "   iva " + StringUtils.leftPad(FormatUtils.formatEuroItaMax5(iva_conto), 15) + "    cod.iva " + codice_iva;

                    if (ritorna) {
                        mir.put("tiporec", "contropartita");
                        retlist.add(mir);
                    } else {
                        sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                        DbUtils.tryExecQuery(conn, sql);
                    }
                }
            }
        }


        // ripartizione delle spese per codice iva
        String codiceIvaSpese = InvoicexUtil.getIvaSpesePerData(cu.toDate(m.get("data")));

        Iva ivaSpese = new Iva();
        boolean ripartire_spese = false;
        Map<String, Double> proporzioniIva = new HashMap();
        Map<String, Double> proporzioniIvaPrezziIvati = new HashMap();
        // Both share maps are filled, but the expense loops below read only proporzioniIva, the
        // net shares.
        if (ivaSpese.load(Db.INSTANCE, codiceIvaSpese)) {
            proporzioniIva.put(codiceIvaSpese, 100d);
            proporzioniIvaPrezziIvati.put(codiceIvaSpese, 100d);
        } else {
            ripartire_spese = true;
            
                // prezzi non ivati
                sql = "select conto, sum(prezzo_netto_totale) as somma_totale_imponibile, iva";
                sql += " from " + tab_righe;
                sql += " where id_padre = " + id;
                sql += " group by iva";
                System.out.println("sql = " + sql);
                
                listrighe = DbUtils.getListMap(Db.getConn(), sql);
                
                double totale_imponibile_righe = totale_imponibile_pre_sconto - cu.toDouble0(m.get("spese_trasporto")) - cu.toDouble0(m.get("spese_incasso"));
                for (Map mr : listrighe) {
                        proporzioniIva.put(cu.toString(mr.get("iva")), 100D * cu.toDouble0(mr.get("somma_totale_imponibile")) / totale_imponibile_righe);
                }
                System.out.println("proporzioniIva = " + proporzioniIva);
                
                // prezzi ivati
                sql = "select conto, sum(prezzo_ivato_netto_totale) as somma_totale_ivato, iva";
                sql += " from " + tab_righe;
                sql += " where id_padre = " + id;
                sql += " group by iva";
                System.out.println("sql = " + sql);
                listrighe = DbUtils.getListMap(Db.getConn(), sql);
                
                double totale_ivato_righe = totale_ivato_pre_sconto - cu.toDouble0(m.get("spese_trasporto")) - cu.toDouble0(m.get("spese_incasso"));
                for (Map mr : listrighe) {
                        proporzioniIvaPrezziIvati.put(cu.toString(mr.get("iva")), 100D * cu.toDouble0(mr.get("somma_totale_ivato")) / totale_ivato_righe);
                }
                System.out.println("proporzioniIvaPrezziIvati = " + proporzioniIvaPrezziIvati);
                
        }


        // SPESE INCASSO
        totale = cu.toDouble0(m.get("spese_incasso"));
        // Collection expenses, not scaled by any discount, are split per IVA share, and each share
        // carries its own IVA. Taxable plus IVA count into the totals only outside preview, so the
        // preview's check leaves them out.
        if (totale != 0d) {
            
            conto = PNStdCache.getConto("RIC-INC");
            if (acquisto) {
                conto = PNStdCache.getConto("ACQ-INC");
            }

            if (indare) {
                dare = 0d;
                avere = totale;
            } else {
                dare = totale;
                avere = 0d;
            }

            if (!solo_anteprima) {

                for (Map.Entry<String, Double> entry : proporzioniIva.entrySet()) {
                    String codice_iva_prop = entry.getKey();
                    Double perc_prop = entry.getValue();

                    double imp_conto = totale * perc_prop / 100;
                    imp_conto = Util.round(imp_conto, 2);

                    double perc_iva = 0d;
                    try {
                        perc_iva = cu.toDouble0(DbUtils.getObject(Db.getConn(), "select percentuale from codici_iva where codice = " + Db.pc(codice_iva_prop, Types.VARCHAR)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    double iva_conto = imp_conto * perc_iva / 100d;
                    iva_conto = Util.round(iva_conto, 2);

                    Map mir = new HashMap();
                    mir.put("id_padre", id_ins);
                    mir.put("riga", riga);
                    riga++;
                    mir.put("conto", conto);
                    mir.put("codice_iva", codice_iva_prop);
                    if (indare) {
                        mir.put("avere", imp_conto);
                        mir.put("avere_iva", iva_conto);
                        totale_avere += imp_conto + iva_conto;
                    } else {
                        mir.put("dare", imp_conto);
                        mir.put("dare_iva", iva_conto);
                        totale_dare += imp_conto + iva_conto;
                    }

                    anteprima += "\n" + "spese incasso  : " + conto + " " + StringUtils.leftPad(FormatUtils.formatEuroItaMax5(imp_conto), 15)
                            + "   iva " + StringUtils.leftPad(FormatUtils.formatEuroItaMax5(iva_conto), 15) + "    cod.iva " + codice_iva_prop;


                    if (ritorna) {
                        mir.put("tiporec", "spese_incasso");
                        retlist.add(mir);
                    } else {
                        sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                        DbUtils.tryExecQuery(conn, sql);
                    }

                }

            }

        }

        // SPESE TRASPORTO
        totale = cu.toDouble0(m.get("spese_trasporto"));
        // Transport expenses follow the same per-share scheme as collection expenses.
        if (totale != 0d) {
            
            conto = PNStdCache.getConto("RIC-TRA");
            if (acquisto) {
                conto = PNStdCache.getConto("ACQ-TRA");
            }

            if (indare) {
                dare = 0d;
                avere = totale;
            } else {
                dare = totale;
                avere = 0d;
            }

            if (!solo_anteprima) {

                for (Map.Entry<String, Double> entry : proporzioniIva.entrySet()) {
                    String codice_iva_prop = entry.getKey();
                    Double perc_prop = entry.getValue();

                    double imp_conto = totale * perc_prop / 100;
                    imp_conto = Util.round(imp_conto, 2);

                    double perc_iva = 0d;
                    try {
                        perc_iva = cu.toDouble0(DbUtils.getObject(Db.getConn(), "select percentuale from codici_iva where codice = " + Db.pc(codice_iva_prop, Types.VARCHAR)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    double iva_conto = imp_conto * perc_iva / 100d;
                    iva_conto = Util.round(iva_conto, 2);

                    Map mir = new HashMap();
                    mir.put("id_padre", id_ins);
                    mir.put("riga", riga);
                    riga++;
                    mir.put("conto", conto);
                    mir.put("codice_iva", codice_iva_prop);

                    if (indare) {
                        mir.put("avere", imp_conto);
                        mir.put("avere_iva", iva_conto);
                        totale_avere += imp_conto + iva_conto;
                    } else {
                        mir.put("dare", imp_conto);
                        mir.put("dare_iva", iva_conto);
                        totale_dare += imp_conto + iva_conto;
                    }

                    anteprima += "\n" + "spese trasporto: " + conto + " " + StringUtils.leftPad(FormatUtils.formatEuroItaMax5(imp_conto), 15)
                            + "   iva " + StringUtils.leftPad(FormatUtils.formatEuroItaMax5(iva_conto), 15) + "    cod.iva " + codice_iva_prop;


                    if (ritorna) {
                        mir.put("tiporec", "spese_trasporto");
                        retlist.add(mir);
                    } else {
                        sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                        DbUtils.tryExecQuery(conn, sql);
                    }

                }

            }

        }

        anteprima += "\n\n----------- test ------------\n";
        anteprima += "totale dare  : " + Util.round(totale_dare, 2) + "\n";
        anteprima += "totale avere : " + Util.round(totale_avere, 2) + "\n";
        double diff = totale_dare - totale_avere;
        anteprima += "diff         : " + diff + "\n" + "\n";

        // Only a gap of 0.10 or more fails here. In write mode the failure removes the header
        // already written.
        if (Math.abs(diff) >= 0.1) {
            ret.esito = false;
            ret.messaggio_errore = "Errore nel confronto, diff = " + diff;
            annullaRegistrazione(conn, id_ins);
            return ret;
        }

        // The difference is added to the last row in retlist, on avere if that is non-zero,
        // otherwise taken off dare. An empty retlist throws here, and the exception is caught and
        // printed.
        try {
            Map multima = retlist.get(retlist.size() - 1);
            System.out.println("riporto diff: " + diff + " su riga:" + multima);
            if (cu.toDouble0(multima.get("avere")) != 0d) {
                multima.put("avere", cu.toDouble0(multima.get("avere")) + diff);
            } else {
                multima.put("dare", cu.toDouble0(multima.get("dare")) - diff);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // righe iva, non incluse nell'export
        anteprima += "\n" + "\n" + "----------- iva che non va nell'export " + "------------" + "\n" + "\n";
        Double totale_iva = cu.toDouble0(m.get("totale_iva"));
        // IVA rows are built after the balance check, so they do not take part in it. In write
        // mode they are still inserted and added to the totals stored on the header.
        for (Map mn : list) {
            System.out.println("mn:" + mn);
            String codice_iva = (String) mn.get("codice_iva");
            double iva_debito_n = CastUtils.toDouble0(mn.get("iva_iva"));

            conto = PNStdCache.getConto("IVA-VEN");
            if (acquisto) {
                conto = PNStdCache.getConto("IVA-ACQ");
            }

            if (indare) {
                dare = 0d;
                avere = iva_debito_n;
            } else {
                dare = iva_debito_n;
                avere = 0d;
            }

            if (iva_debito_n != 0d) {
                anteprima += PNUtil.generaRegistrazioneAnteprima(conto + " " + PNCache.getDescrizioneConto(conto) + " iva:" + codice_iva, dare, avere, codice_iva);
                if (!solo_anteprima) {
                    Map mir = new HashMap();
                    mir.put("id_padre", id_ins);
                    mir.put("riga", riga);
                    riga++;
                    mir.put("conto", conto);
                    if (indare) {
                        mir.put("avere", iva_debito_n);
                        totale_avere += iva_debito_n;
                    } else {
                        mir.put("dare", iva_debito_n);
                        totale_dare += iva_debito_n;
                    }
                    mir.put("iva", codice_iva);
                    if (iva_debito_n != 0d) {
                        if (ritorna) {
                            mir.put("tiporec", "iva");
                        } else {
                            sql = "insert into pn_registrazioni_righe set " + DbUtils.prepareSqlFromMap(mir);
                            DbUtils.tryExecQuery(conn, sql);
                        }
                    }
                }
            }
        }

        if (!solo_anteprima && !ritorna) {
            mit = new HashMap();
            mit.put("totale_dare", totale_dare);
            mit.put("totale_avere", totale_avere);
            sql = "update pn_registrazioni set " + DbUtils.prepareSqlFromMap(mit) + " where id = " + id_ins;
            DbUtils.tryExecQuery(conn, sql);
        }

        if (ritorna) {
            mit.put("tiporec", "testata");
            retlist.add(mit);
            ret.ritorno_testata = mit;
            ret.ritorno_righe = retlist;
        }

        ret.esito = true;
        ret.anteprima = anteprima;
        System.out.println("ret.anteprima = " + ret.anteprima);
        return ret;

    }

    /**
     * Write mode: removes the registration begun under id_ins, with its rows (deleted in cascade),
     * when generation stops before it balances. Nothing to do in preview or ritorna mode.
     */
    static void annullaRegistrazione(Connection conn, Integer id_ins) throws Exception {
        // Only the header is deleted, by its id, and a database error is thrown to the caller of
        // generaRegistrazione.
        if (id_ins != null) {
            try (java.sql.PreparedStatement ps = conn.prepareStatement("delete from pn_registrazioni where id = ?")) {
                ps.setInt(1, id_ins);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Formats one preview line: the description after a three-space indent, padded to 50
     * characters, then dare and avere right-aligned in 15 characters each and the IVA code in 5.
     * Zero amounts are printed too, so both columns appear on every line.
     */
    static String generaRegistrazioneAnteprima(String descrizione, double dare, double avere, String codice_iva) {
        String ret = StringUtils.rightPad("   " + descrizione, 50) + " ";

        ret += StringUtils.leftPad(FormatUtils.formatEuroIta(dare), 15);
        ret += StringUtils.leftPad(FormatUtils.formatEuroIta(avere), 15);
        ret += StringUtils.leftPad(codice_iva, 5);
        ret += "\n";

        return ret;
    }

    /**
     * Result of a generation. esito is true only when the run reached its end. anteprima holds the
     * preview text even after a failure. The ritorno fields are filled only in ritorna mode, and
     * ritorno_clifor only by the export variant.
     */
    public static class EsitoRegistrazione {

        public boolean esito;
        public String messaggio_errore;
        public String anteprima;
        
        public List<Map> ritorno_righe;
        public Map ritorno_testata;
        public Map ritorno_clifor;
    }

    /**
     * Esito della generazione totali
     */
    public static class EsitoGeneraTotali {

        public boolean esito;
        public String anomalia;
    }

    /**
     * Ritorna la lista degli id dei documenti con totali da rigenerare
     */
    private static List<Integer> getListDaGenerare(String tab, Date dal, Date al) {

                // Collects the ids of headers whose ts is newer than ts_gen_totali or is null. It
                // then adds the parents of rows changed after their own ts_gen_totali, skipping
                // ids already in the list. A failing query is printed and its part of the list is
                // left out.
                List<Integer> ret = new ArrayList();

                // aggiungo le testate non generate
                String sql = "select id from " + tab + " where ts > IFNULL(ts_gen_totali,0) or ts is null";

                if (dal != null) {
                        sql += " and data >= " + Db.pcdate(dal);
                }
                if (al != null) {
                        sql += " and data <= " + Db.pcdate(al);
                }

                System.out.println("sql da rigenerare = " + sql);

                try {
                        List list = DbUtils.getList(Db.getConn(), sql);
                        if (list.size() > 0) {
                                ret.addAll(list);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }


                // aggiungo le righe modificate
                sql = "select id_padre from " + Db.getNomeTabRdaTabT(tab) + " r join " + tab + " t on r.id_padre = t.id where (r.ts > IFNULL(r.ts_gen_totali,0) or r.ts is null) ";

                if (dal != null) {
                        sql += " and t.data >= " + Db.pcdate(dal);
                }
                if (al != null) {
                        sql += " and t.data <= " + Db.pcdate(al);
                }

                sql += " group by id_padre";

                System.out.println("sql da rigenerare = " + sql);

                try {
                        List<Integer> list = DbUtils.getList(Db.getConn(), sql);
                        if (list.size() > 0) {
                                for (Integer id : list) {
                                        if (!ret.contains(id)) {
                                                ret.add(id);
                                        }
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return ret;
        }

    /**
     * Esercizio attuale
     */
    public static String esercizio = null;

    /**
     * Loads the first row of pn_esercizi into the static esercizio on first use and falls back to
     * a fixed year when the result is blank or the query fails. The value is then kept, so a later
     * change in pn_esercizi is not seen until esercizio is set back to null.
     */
    public static String getEsercizio() {
        if (esercizio == null) {
            try {
                esercizio = cu.toString(DbUtils.getObject(Db.getConn(), "select esercizio from pn_esercizi limit 1"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (StringUtils.isBlank(esercizio)) {
                esercizio = "2013";
            }
        }
        return esercizio;
    }

    /**
     * Finds the exercise whose dal..al range contains date. With no match or a failing query it
     * returns the date's calendar year as text. A null date gives null.
     */
    public static String getEsercizioDaData(Date date) {
        
        if (date == null) {
            return null;
        }
        
        try {
            String sql = "select esercizio from pn_esercizi where dal <= "+dbu.sql(date)+" and al >= "+dbu.sql(date);
            
            String esercizio = cu.s(dbu.getObject(Db.getConn(), sql,false));
            
            if (StringUtils.isNotBlank(esercizio)) {
                return esercizio;
            }            
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Integer anno = cal.get(Calendar.YEAR);
        return (anno == null) ? null : cu.toString(anno);
    }

    /**
     * Highest registration number in the current exercise from getEsercizio. Errors are printed
     * and give 0.
     */
    public static int getUltimoNumero(Connection conn) {

        try {
            return cu.toInteger0(DbUtils.getObject(conn, "select max(numero) from pn_registrazioni where esercizio = " + Db.pcs(PNUtil.getEsercizio())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Highest number in the given exercise. generaRegistrazione adds 1 to this to number a new
     * header.
     */
    public static int getUltimoNumeroDaEsercizio(Connection conn, String esercizio) {

        try {
            return cu.toInteger0(DbUtils.getObject(conn, "select max(numero) from pn_registrazioni where esercizio = " + Db.pcs(esercizio)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /** 
     * Ritorna le fatture di vendita e/o acquisto nel periodo
     */
    public static List<Map> getListFatture(boolean vendita, boolean acquisto, Date dal, Date al) {
        // No customer/supplier filter.
        return getListFatture(vendita, acquisto, dal, al, null);
    }

    /** 
     * Ritorna le fatture di vendita e/o acquisto nel periodo, filtrate per clifor
     */
    public static List<Map> getListFatture(boolean vendita, boolean acquisto, Date dal, Date al, Integer clifor) {
        // Purchases are filtered on their internal date, not the supplier's document date.
        return getListFatture(vendita, acquisto, dal, al, clifor, false);
    }
    
    /**
     * Lists sale and/or purchase invoices in a date range as maps tagged tipo_fatt "v" or "a",
     * sales first, each query ordered by data, serie, numero. Sales leave out tipo_fattura 7 and
     * 6. With dataEsterna, purchases filter on data_doc and return it as data. forzatura is
     * selected only when the column exists. A failing query is printed and that part is left out.
     */
    public static List<Map> getListFatture(boolean vendita, boolean acquisto, Date dal, Date al, Integer clifor, boolean dataEsterna) {
        String sql = "";
        
        String campoData = "data";
        String campoDataWhere = "data";
                
        if (!vendita && dataEsterna) {
            campoData = "data_doc as data";
            campoDataWhere = "data_doc";
        }
        
        List<Map> listall = new ArrayList();
        if (vendita) {
            String campo_forzatura = "";
            try {
                if (dbu.existColumn(Db.getConn(), "test_fatt", "forzatura")) {
                    campo_forzatura = ", forzatura";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sql = "select 'v' as tipo_fatt, id, serie, numero, anno, data, tipo_fattura, cliente as clifor"+campo_forzatura+" from test_fatt where 1 = 1 ";

            // Scontrini          
            sql += " and tipo_fattura != 7";

            // Fatture pro forma          
            sql += " and tipo_fattura != 6";

            if (dal != null) {
                sql += " and data >= " + it.tnx.Db.pcdate(dal);
            }
            if (al != null) {
                sql += " and data <= " + it.tnx.Db.pcdate(al);
            }

            if (clifor != null) {
                sql += " and cliente = " + dbu.sql(clifor);
            }

            sql += " order by data, serie, numero";

            System.out.println("sql getlist vendita:" + sql);
            try {
                List<Map> list = DbUtils.getListMap(it.tnx.Db.getConn(), sql);
                listall.addAll(list);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (acquisto) {
            String campo_forzatura = "";
            try {
                if (dbu.existColumn(Db.getConn(), "test_fatt_acquisto", "forzatura")) {
                    campo_forzatura = ", forzatura";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sql = "select 'a' as tipo_fatt, id, serie, numero, anno, "+campoData+", tipo_fattura, fornitore as clifor, serie_doc, numero_doc, data_doc"+campo_forzatura+" from test_fatt_acquisto where 1 = 1 ";
            if (dal != null) {
                sql += " and "+campoDataWhere+" >= " + it.tnx.Db.pcdate(dal);
            }
            if (al != null) {
                sql += " and "+campoDataWhere+" <= " + it.tnx.Db.pcdate(al);
            }

            if (clifor != null) {
                sql += " and fornitore = " + dbu.sql(clifor);
            }
            sql += " order by data, serie, numero";
            try {
                List<Map> list = DbUtils.getListMap(it.tnx.Db.getConn(), sql);
                listall.addAll(list);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return listall;
    }

    /**
     * Withholding account: the conto_acq or conto_ven of the tipi_ritenuta row. When PNCache does
     * not know that account, the RIT or RIT-ACQ entry of pn_conti_standard_extra is used instead.
     * A failure of the first query is ignored; a failure of the second returns ERR.
     */
    private static String getContoRitenuta(boolean acquisto, String ritenuta) {
                String campo_conto = (acquisto) ? "conto_acq" : "conto_ven";
                
                String sql = "select "+campo_conto+" from tipi_ritenuta where id = "+Db.pc(ritenuta, Types.INTEGER);
                String conto = null;
                try {
                    conto = cu.toString(DbUtils.getObject(Db.getConn(), sql));
                } catch (Exception r) {}
                
                if (!PNCache.esiste(conto)) {
                    sql = "select id_conto from pn_conti_standard_extra where id = "+Db.pc((acquisto) ? CONTI_STD_EXTRA_RITENUTE_ACQ : CONTI_STD_EXTRA_RITENUTE_VEN, Types.VARCHAR);
                    try {
                        conto = cu.toString(DbUtils.getObject(Db.getConn(), sql));
                    } catch (Exception e) {
                        return "ERR";
                    }
                }
                
                return conto;
        }
    
    /**
     * Same lookup for rivalsa, through tipi_rivalsa and the RIV or RIV-ACQ entry, returning ERR if
     * the fallback query fails.
     */
    private static String getContoRivalsa(boolean acquisto, String rivalsa) {
                String campo_conto = (acquisto) ? "conto_acq" : "conto_ven";
                
                String sql = "select "+campo_conto+" from tipi_rivalsa where id = "+Db.pc(rivalsa, Types.INTEGER);
                String conto = null;
                try {
                    conto = cu.toString(DbUtils.getObject(Db.getConn(), sql));
                } catch (Exception r) {}
                
                if (!PNCache.esiste(conto)) {
                    sql = "select id_conto from pn_conti_standard_extra where id = "+Db.pc((acquisto) ? CONTI_STD_EXTRA_RIVALSE_ACQ : CONTI_STD_EXTRA_RIVALSE_VEN, Types.VARCHAR);
                    try {
                        conto = cu.toString(DbUtils.getObject(Db.getConn(), sql));
                    } catch (Exception e) {
                        return "ERR";
                    }
                }

                return conto;
        }
    
    /**
     * Command-line entry point that only calls Elaborazioni.main and prints any exception.
     */
    public static void main(String args[]) {
        try {
            Elaborazioni.main(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Esporta le fatture nel formato Datev Koinos
     */
    public static void exportDatevKoinos(final JDialogExportAcquistiVendite frm) {
        // Refuses to run unless the accounting plugin is installed and enabled in the ini file.
        // Otherwise it hides the dialog, shows a wait dialog and runs a SwingWorker. The worker
        // refreshes net prices and document totals, builds each invoice's rows in ritorna mode,
        // and writes an invoices file and a customers/suppliers file, reporting progress to the
        // wait dialog.
        if (!main.pluginContabilita) {
                SwingUtils.showErrorMessage(frm, "Il plugin Contabilità non è installato, "
                        + "per esportare è necessario che sia installato e attivo", "Attenzione", true);
                return;
        }
        boolean attivo = main.fileIni.getValueBoolean("plugin_contab", "attivo", false);
        if (!attivo) {
            SwingUtils.showErrorMessage(frm, "Il plugin Contabilità non è attivo, per esportare è necessario che sia attivo", "Attenzione", true);
            return;
        }
        final SwingWorker export = new SwingWorker() {
            // Worker state: the file names used by done(), the distinct customer/supplier codes
            // met while exporting invoices, the separator, and a fixed causale written on every
            // invoice line.
            String nomeFile = null;
            String nomeFileClifor = null;
            List listaclifor = new ArrayList();
            final String sep = ";";
            String causale = "V05";
            // Italian format without grouping and with at most two decimals, so 1234.5 is written
            // as 1234,5.
            NumberFormat nf = DecimalFormat.getInstance(Locale.ITALIAN);
            
            
            @Override
            protected Object doInBackground() throws Exception {
                try {
                    this.nf.setGroupingUsed(false);
                    this.nf.setMaximumFractionDigits(2);
                    
                    // aggiorno i totali
                    InvoicexUtil.aggiornaPrezziNettiUnitari("righ_fatt", "test_fatt");
                    InvoicexUtil.aggiornaPrezziNettiTotali("righ_fatt", "test_fatt");
                    InvoicexUtil.aggiornaPrezziNettiUnitari("righ_fatt_acquisto", "test_fatt_acquisto");
                    InvoicexUtil.aggiornaPrezziNettiTotali("righ_fatt_acquisto", "test_fatt_acquisto");
                    
                    // Totals are regenerated for the chosen period before any reading, because
                    // generaRegistrazione works from the stored header and row totals.
                    publish("status|Preparazione dati in corso...");
                    InvoicexUtil.generaTotaliDocumentoDate(frm.dal.getDate(), frm.al.getDate(), this);
                    
                    // rimuovo la parola Preparazione dati in corso
                    publish("status|");
                    
                    boolean vendita = false;
                    boolean acquisti = false;
                    Date dal = frm.dal.getDate();
                    Date al = frm.al.getDate();
                    
                    // Only the two invoice choices of the combo can be exported. Any other choice
                    // shows an error and the worker returns null, which done() treats as no
                    // result.
                    if (frm.tipo.getSelectedItem().equals("Vendita (Fatture di Vendita)")) {
                        vendita = true;
                    }
                    
                    if (frm.tipo.getSelectedItem().equals("Acquisti (Fatture di Acquisto)")) {
                        acquisti = true;
                    }
                    
                    if (!vendita && !acquisti) {
                        SwingUtils.showErrorMessage(frm, "L'esportazione è possibile solo delle Fatture e non di altri documenti", "Attenzione", true);
                        return null;
                    }
                    
                    // Output goes to a folder under the user's home, created with mkdir when
                    // missing. Each file name carries the direction and a yyyyMMdd_HHmm timestamp.
                    String dir = System.getProperty("user.home") + File.separator+ ".invoicex" + File.separator+"DatevKoinosExport" + File.separator;
                    
                    File startDir = new File(dir);
                    if (!startDir.exists()) {
                        startDir.mkdir();
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
                    Date data = new Date();
                    nomeFile = dir + "export_fatture_"+ (acquisti ? "acquisto" : "vendita") + "_" + sdf.format(data) + ".txt";
                    nomeFileClifor = dir + "export_clifor_"+ (acquisti ? "acquisto" : "vendita") + "_" + sdf.format(data) + ".txt";
                    FileOutputStream fos = new FileOutputStream(nomeFile);
                    
                    // ciclo tutte le fatture
                    Integer numero = 0;
                    // numero counts the invoices generated successfully and is written in the
                    // first column. numero_riga restarts at 1 for each invoice.
                    List<Map> list = PNUtil.getListFatture(vendita, acquisti, dal, al);
                    for (Map m : list) {
                        String tipo = cu.toString(m.get("tipo_fatt"));
                        String tipo_des = (tipo.equals("v")) ? "vendita" : "acquisto";
                        String tipo_doc_db = (tipo.equals("v")) ? it.tnx.Db.TIPO_DOCUMENTO_FATTURA : it.tnx.Db.TIPO_DOCUMENTO_FATTURA_RICEVUTA;
                        String tipo_doc = "Fattura";
                        if (tipo.equals("v")) {
                            tipo_doc = dbFattura.getDescTipoFattura(cu.toInteger(m.get("tipo_fattura")));
                        }
                        Integer id = cu.toInteger(m.get("id"));
                        String msg = tipo_doc + " di " + tipo_des + " " + InvoicexUtil.getNumeroDaId(tipo_doc_db, id, false) + " del " + DateUtils.formatDateIta(cu.toDate(m.get("data"))) + "\n";
                        publish("status|" + msg);
                        // ritorna mode returns the rows without writing to the database. The keys
                        // read below (dare, avere, iva, iva_importo_iva, conto, clifor, tiporec)
                        // are those generaRegistrazione sets on each row.
                        EsitoRegistrazione ret2 = PNUtil.generaRegistrazione(it.tnx.Db.getConn(), it.tnx.Db.getNomeTabT(tipo_doc_db), id, false, true);

                        if (ret2.esito) {
                            numero++;

                            // riordino: prima il cliente, poi le contropartite
                            List<Map> retlist = new ArrayList();
                            // Counterpart rows come first, then revenue and cost rows. The
                            // counterpart tag also covers withholding and rivalsa rows; expense
                            // and IVA rows are left out of the file.
                            for (Map map : ret2.ritorno_righe)  if (map.get("tiporec").equals("cliente")) retlist.add(map);
                            for (Map map : ret2.ritorno_righe)  if (map.get("tiporec").equals("contropartita")) retlist.add(map);

                            String concat = "";
                            Integer numero_riga = 0;

                            for (Map map : retlist) {
                                numero_riga++;
                                
                                Map mclifor = null;
                                
                                try {
                                 // The customer/supplier record is read again for every row. A
                                 // missing record stops the export through exitError. The first
                                 // time a code appears it is added to listaclifor, which sets the
                                 // order of the second file.
                                 mclifor = DbUtils.getListMap(it.tnx.Db.getConn(), "select codice, ragione_sociale, cfiscale, piva_cfiscale from clie_forn where codice = " + it.tnx.Db.pc(m.get("clifor"), Types.INTEGER)).get(0);
                                 
                                 if (!listaclifor.contains(m.get("clifor"))) listaclifor.add(m.get("clifor"));
                                 
                                 } catch (Exception r) {
                                    exitError("Problema sull'elaborazione: Cliente '"+m.get("clifor")+"' non trovato");
                                    r.printStackTrace();
                                 }
                                
                                String serie_doc = cu.toString(m.get("serie"));
                                String numero_doc = serie_doc +(StringUtils.isBlank(serie_doc)?"":"/")+ cu.toString(m.get("numero"));
                                // The header description is cut to 40 characters and repeated on
                                // each line of the invoice.
                                String descrizione = StringUtils.left(cu.toString(ret2.ritorno_testata.get("descrizione")), 40);
                                
                                // tipo riga: 0 per il cliente, 2 per le altre righe
                                String tipo_riga = "2"; 
                                String clifor = "";
                                String cf_clifor = "";
                                // Only counterpart lines carry the customer/supplier code and a
                                // tax code: cfiscale, or piva_cfiscale when that is blank, cut to
                                // 16 characters.
                                if (map.get("tiporec").equals("cliente")) {
                                    tipo_riga = "0"; 
                                    clifor = cu.toString(map.get("clifor"));
                                    cf_clifor = StringUtils.left(cu.toString(mclifor.get("cfiscale")),16);
                                    if (StringUtils.isBlank(cf_clifor)) cf_clifor = StringUtils.left(cu.toString(mclifor.get("piva_cfiscale")),16);
                                }
                                
                                // The amount is dare when that is not zero, otherwise avere, so
                                // the written value has no sign.
                                double importo = cu.toDouble0(map.get("dare"));
                                if (importo == 0) importo = cu.toDouble0(map.get("avere"));
                                
                                double importo_iva = cu.toDouble0(map.get("iva_importo_iva"));
                                
                                String codice_iva = cu.toString(map.get("iva"));
                                
                                // Rows with a zero amount are skipped. Each line is a fixed
                                // sequence of semicolon fields, and the empty fields hold
                                // positions, so adding or removing one sep moves every later
                                // column.
                                if (importo != 0) {
                                    concat += numero + sep;
                                    concat += numero_riga + sep;
                                                                     
                                    concat += causale + sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += DateUtils.formatDateIta((Date) m.get("data")) + sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += numero_doc + sep;
                                    concat += sep;
                                    concat += descrizione + sep;
                                    
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    
                                    concat += tipo_riga + sep;
                                    concat += map.get("conto") + sep;
                                    concat += clifor + sep;
                                    concat += cf_clifor + sep;
                                    concat += sep;
                                    concat += nf.format(importo) + sep;
                                    concat += nf.format(importo_iva) + sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    
                                    // The IVA code is written only on revenue and cost lines;
                                    // counterpart lines leave that field empty.
                                    if (tipo_riga.equals("2")) {
                                        concat += codice_iva + sep;
                                    } else {
                                        concat += sep;
                                    }
                                    
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    
                                    concat += System.getProperty("line.separator");
                                }
                                
                            }

                            // scrivo la riga nel file
                            if (concat.length() > 0) fos.write(concat.getBytes("ISO-8859-1"));
                            
                        } else {
                            // A failed generation reports that invoice through exitError, which
                            // closes the wait dialog and cancels the worker.
                            exitError("Problema sull'elaborazione: " + msg);
                        }
                    }
                    
                    fos.close();
                    // Second file: one line per distinct customer/supplier code collected above,
                    // read again from clie_forn.
                    fos = new FileOutputStream(nomeFileClifor);
                    
                    // dati clifor
                    try {
                        String concat = "";
                        String sql = "";
                        Map m = null;
                        for (Object oclifor: listaclifor) {
                            Integer clifor =  cu.i(oclifor);
                            if (clifor != null) {
                                 sql = "select * from clie_forn where codice = " + dbu.sql(clifor);
                                 // A code with no clie_forn row throws here. The catch around the
                                 // loop prints it, and no further customers are written.
                                 m = dbu.getListMap(it.tnx.Db.getConn(), sql).get(0);
                                 
                                    // The line starts with an empty field, followed by cfiscale,
                                    // ragione_sociale and piva_cfiscale at fixed positions set by
                                    // the empty separators between them.
                                    concat = sep;
                                    concat += cu.s(m.get("cfiscale")) + sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += cu.s(m.get("ragione_sociale")) + sep;
                                    
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += cu.s(m.get("piva_cfiscale")) + sep;
                                    
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    concat += sep;
                                    
                                    // separo via e numero civico
                                    String indirizzo = cu.s(m.get("indirizzo"));
                                    // The address is split at its last space: "A B, 7" gives
                                    // street "A B" (trailing comma removed) and number "7". Text
                                    // with no space gives the whole text as street and an empty
                                    // number.
                                    String solo_indirizzo = StringUtils.substringBeforeLast(indirizzo, " ");
                                    if (solo_indirizzo.endsWith(",")) solo_indirizzo = StringUtils.chop(solo_indirizzo);
                                    String solo_numero = StringUtils.substringAfterLast(indirizzo, " ");
                                    if (solo_numero.startsWith(",")) solo_numero = solo_numero.substring(1);
                                    
                                    concat += solo_indirizzo + sep;
                                    concat += solo_numero + sep;
                                    concat += cu.s(m.get("localita")) + sep;
                                    concat += cu.s(m.get("provincia")) + sep;
                                    concat += sep;
                                    concat += cu.s(m.get("cap")) + sep;
                                    concat += sep;
                                    
                                    concat += cu.s(m.get("telefono")) + sep;
                                    concat += cu.s(m.get("fax")) + sep;
                                    concat += cu.s(m.get("cellulare")) + sep;
                                    concat += cu.s(m.get("email")) + sep;
                                    concat += cu.s(m.get("web")) + sep;
                                    concat += sep;
                                    // Notes are cut to 80 characters.
                                    concat += StringUtils.left(cu.s(m.get("note")), 80) + sep;
                                    concat += sep;
                                    concat += sep;
                                
                                    concat += System.getProperty("line.separator");
                            
                                // scrivo la riga nel file
                                if (concat.length() > 0) fos.write(concat.getBytes("ISO-8859-1"));
                            }
                        }
                            
                    } catch (Exception r) {
                        r.printStackTrace();
                    }
                    
                    fos.close();
                    
                    return "ok";
                    
                } catch (Exception e) {
                        exitError("Problema sull'elaborazione: "+e);
                        e.printStackTrace();
                }

                return null;

            }
            
            // Closes and clears the shared wait dialog, shows the error, cancels the worker and
            // shows the export dialog again.
            private void exitError(String errore) {

                    if (MainExport.wait != null) {
                            MainExport.wait.setVisible(false);
                            MainExport.wait.dispose();
                            MainExport.wait = null;
                    }

                    SwingUtils.showErrorMessage(frm, errore, "Errore in export Datev Koinos", true);
                    cancel(true);
                    frm.setVisible(true);
            }

            @Override
            protected void process(List chunks) {

                // Only messages starting with "status|" are shown, with the prefix removed, in the
                // wait dialog's status label. process runs on the event thread, so the label is
                // updated there.
                for (Object o : chunks) {
                    String msg = cu.toString(o);

                    System.out.println("msg:" + msg);

                    if (msg.startsWith("status|")) {
                        // stato
                        if (MainExport.wait != null) {
                            MainExport.wait.labStato.setText(msg.substring("status|".length()));
                        }
                    }
                }

            }

            @Override
            protected void done() {

                // done() runs once the worker ends, after success, failure or cancellation. get()
                // returns "ok" only when both files were written; a cancelled worker makes get()
                // throw, and that is printed.
                SwingUtils.mouse_def(frm);

                if (MainExport.wait != null) {
                    MainExport.wait.setVisible(false);
                    MainExport.wait.dispose();
                    MainExport.wait = null;

                }

                try {
                    if (get() != null) {
                        SwingUtils.showInfoMessage(frm, "Export finito, verrà aperta la cartella contente il file creato");
                        System.out.println("nomeFile = " + nomeFile);

                        // The export folder is opened on a separate thread after a 200 ms pause.
                        Thread t = new Thread("apri cartella expor") {
                            public void run() {
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {}
                                SwingUtils.open(new File(nomeFile).getParentFile());
                            }
                        };
                        t.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                frm.setVisible(true);
            }
        };


        // The dialog is hidden and the shared MainExport.wait is created before execute(), so
        // process, done and exitError find it in place.
        frm.setVisible(false);

        MainExport.wait = new JDialogWait(main.getPadreFrame(), false);
        MainExport.wait.setLocationRelativeTo(null);
        MainExport.wait.setVisible(true);
        MainExport.wait.progress.setIndeterminate(true);
        MainExport.wait.progress.setMinimum(0);
        MainExport.wait.progress.setMaximum(100);
        MainExport.wait.labTitolo.setText("Export Datev Koinos");
        MainExport.wait.labStato.setText("Elaborazione in corso");


        export.execute();
    }

    /**
     * Ritorna numero e data del documento, con il numero esterno per le fatture di acquisto
     */
    public static String getNumeroDataDaIdConEsterno(String tipoDocDest, Integer id, boolean includiTipoDoc) {

        // Formats for example " A/5 del <date>", with a leading space and, if asked, the short
        // document type before it. Received invoices add " (num. esterno B/9 del <date>)".
        // Receipts are matched on tipo_fattura 7, and plain invoices exclude it. A missing
        // document or any error is printed and gives null.
        try {
            String sql = "select numero, serie, anno, data";
            
            if (tipoDocDest.equals(Db.TIPO_DOCUMENTO_FATTURA_RICEVUTA)) {
                sql += ", numero_doc, serie_doc, data_doc";
            }
            
            sql += " from " + it.tnx.Db.getNomeTabT(tipoDocDest) + " where id = " + id;
            
            if (tipoDocDest.equals(it.tnx.Db.TIPO_DOCUMENTO_SCONTRINO)) {
                sql += " and tipo_fattura = 7";
            } else if (tipoDocDest.equals(it.tnx.Db.TIPO_DOCUMENTO_FATTURA)) {
                sql += " and tipo_fattura != 7";
            }

            System.out.println("sql = " + sql);

            List<Map> list = DbUtils.getListMap(it.tnx.Db.getConn(), sql);

            Map m = list.get(0);

            String ret = "";

            if (includiTipoDoc) {
                ret += it.tnx.Db.getDescTipoDocBrevissima(tipoDocDest);
            }
            
            
            if (CastUtils.toString(m.get("serie")).trim().equals("")) {
                ret += " " + m.get("numero");
            } else {
                ret += " " + m.get("serie") + "/" + m.get("numero");
            }

            ret += " del " + DateUtils.formatDateIta(cu.toDate(m.get("data")));


            if (tipoDocDest.equals(Db.TIPO_DOCUMENTO_FATTURA_RICEVUTA)) {
                ret += " (num. esterno ";
                if (StringUtils.isNotBlank(cu.s(m.get("serie_doc")))) {
                    ret += m.get("serie_doc")+"/";
                }
                ret += m.get("numero_doc") + " del " + DateUtils.formatDateIta(cu.toDate(m.get("data_doc")))+")";
            }

            return ret;

        } catch (Exception e) {
            System.out.println("errore in getNumeroDaId : " + tipoDocDest + " " + id);
            e.printStackTrace();
        }

        return null;
    }
    
    
    /**
     * Ritorna i totali delle righe raggruppati per conto e codice iva
     */
    public static List<Map> getTotaliRighePerConto(String tabella, Integer id) throws Exception {
        
        
        // Repeats generaRegistrazione's arithmetic for row groups without posting anything: header
        // discounts, the VAT-inclusive split and non-deductible IVA added to cost. It returns one
        // map per non-zero group with conto, the IVA fields, iva_imponibile and imponibile. It
        // prefers the account's codice_esterno from pn_conti over the row's conto id.
        List<Map> retlist = new ArrayList();
        
        boolean acquisto = tabella.endsWith("_acquisto");
                
        String campo_clifor = (acquisto) ? "fornitore" : "cliente";
        String campo_totale_imponibile = (acquisto) ? "imponibile" : "totale_imponibile";
        String campo_totale_iva = (acquisto) ? "iva" : "totale_iva";
        String campo_totale = (acquisto) ? "importo" : "totale";
        String campo_id_test_fatt = (acquisto) ? "id_test_fatt_acquisto" : "id_test_fatt";
        
        String sql = getSqlTestataDoc(tabella, id);

        System.out.println("sql list = " + sql);
        List<Map> list = DbUtils.getListMap(Db.getConn(), sql);
        Map m = list.get(0);
        
        Map mit = new HashMap();

        mit.put("data", m.get("data"));

        // sconti su tutta la fattura
        Double sconto_a_importo = cu.toDouble0(m.get("sconto_a_importo"));
        double sconto1 = (100D - cu.toDouble0(m.get("sconto1"))) / 100D;
        double sconto2 = (100D - cu.toDouble0(m.get("sconto2"))) / 100D;
        double sconto3 = (100D - cu.toDouble0(m.get("sconto3"))) / 100D;
        Double totale = cu.toDouble0(m.get(campo_totale));
        double totale_imponibile = cu.toDouble0(m.get("totale_imponibile"));
        double totale_imponibile_pre_sconto = cu.toDouble0(m.get("totale_imponibile_pre_sconto"));
        double totale_ivato_pre_sconto = cu.toDouble0(m.get("totale_ivato_pre_sconto"));
        boolean prezzi_ivati = false;
        if (CastUtils.toBoolean(m.get("prezzi_ivati"))) {
            prezzi_ivati = true;
        }
        Double totale_da_pagare = null;
        Double totale_ritenuta = null;
        Double totale_rivalsa = null;
        if (main.pluginRitenute) {
                totale_da_pagare = cu.toDouble0(m.get("totale_da_pagare"));
                totale_ritenuta = cu.toDouble0(m.get("totale_ritenuta"));
                totale_rivalsa = cu.toDouble0(m.get("totale_rivalsa"));
        }

        double sconto_a_importo_perc = 1d;
        if (totale_imponibile_pre_sconto != 0d) {
            sconto_a_importo_perc = totale_imponibile / totale_imponibile_pre_sconto;
            
            // se la rivalsa e' inclusa in iva la escludo dal calcolo della proporzione
            if (totale_rivalsa != null && cu.toBoolean(main.getGlobDatiAzienda("includi_rivalsa_in_iva", true))) {
                sconto_a_importo_perc = (totale_imponibile - totale_rivalsa) / (totale_imponibile_pre_sconto - totale_rivalsa);
            }
        }

        // vedo se si tratta di una nota di credito
        boolean nota_di_credito = false;
        Integer i_tipo_fattura = CastUtils.toInteger0(m.get("tipo_fattura"));
        if (i_tipo_fattura != null && (i_tipo_fattura == 3 || i_tipo_fattura == 9)) {
            nota_di_credito = true;
        }

        // RIGHE
        String tab_righe = Db.getNomeTabRdaTabT(tabella);
        // Grouping stays on the raw r.conto, so two accounts sharing one codice_esterno still give
        // two separate entries.
        sql = "select IFNULL(conti.codice_esterno, IFNULL(r.conto, '')) as conto, r.iva ";
        sql += (acquisto) ? ", IFNULL(iva_deducibile,100) as iva_deducibile" : "";

        sql += ", sum(totale_imponibile) as somma_totale_imponibile";
        sql += ", sum(totale_ivato) as somma_totale_ivato";
        sql += " , sum(totale_imponibile_netto - prezzo_netto_totale) as sconto ";
        
        sql += " , sum(totale_imponibile_netto) as somma_totale_imponibile_netto ";
        sql += " , i.percentuale as iva_perc";
        sql += " from " + tab_righe + " r";
        sql += " left join codici_iva i on r.iva = i.codice";
        sql += " left join pn_conti conti on r.conto = conti.id";
        
        sql += " where r.id_padre = " + id;
        sql += " group by IFNULL(r.conto,''), r.iva "+ ((acquisto) ? ", IFNULL(iva_deducibile,100)" : "");

        List<Map> listrighe = DbUtils.getListMap(Db.getConn(), sql);
        int numriga = 0;

        String conto = null;
        
        for (Map mr : listrighe) {

            numriga++;

            System.out.println("mr = " + mr);

            conto = PNStdCache.getConto("RIC");
            if (acquisto) {
                conto = PNStdCache.getConto("ACQ");
            }

            String conto_articolo = cu.toString(mr.get("conto"));
            if (StringUtils.isNotBlank(conto_articolo)) {
                conto = conto_articolo;
            }

            double imponibile_conto = cu.toDouble0(mr.get("somma_totale_imponibile"));
            double ivato_conto = cu.toDouble0(mr.get("somma_totale_ivato"));
            
            // sconto attivo
            imponibile_conto = imponibile_conto * sconto1;
            imponibile_conto = imponibile_conto * sconto2;
            imponibile_conto = imponibile_conto * sconto3;
            imponibile_conto = imponibile_conto * sconto_a_importo_perc;

            ivato_conto = ivato_conto * sconto1;
            ivato_conto = ivato_conto * sconto2;
            ivato_conto = ivato_conto * sconto3;
            ivato_conto = ivato_conto * sconto_a_importo_perc;

            imponibile_conto = Util.round(imponibile_conto, 2);
            ivato_conto = Util.round(ivato_conto, 2);
            
            double iva_iva = 0d;

            if (prezzi_ivati) {
                double ivato_imposta = ivato_conto * cu.d0(mr.get("iva_perc")) / (100d + cu.d0(mr.get("iva_perc"))) ;
                ivato_imposta = Util.round(ivato_imposta, 2);
                iva_iva = ivato_imposta;
                imponibile_conto = ivato_conto - ivato_imposta;
                imponibile_conto = Util.round(imponibile_conto, 2);
            } else {
                iva_iva = imponibile_conto / 100d * cu.d0(mr.get("iva_perc"));
                iva_iva = Util.round(iva_iva, 2);
            }
            
            double imponibile_iva = imponibile_conto;
            
            Double iva_perc_ded = 0d;
            Double iva_perc_ind = 0d;
            
            if (acquisto) {
                iva_perc_ded = cu.d(mr.get("iva_deducibile"));
                if (iva_perc_ded == null) {
                    iva_perc_ded = 100d;
                }
                iva_perc_ind = (100d - iva_perc_ded);
                
                if (iva_perc_ind > 0) {

                    double iva_importo = imponibile_conto / 100d * cu.d0(mr.get("iva_perc"));
                    iva_importo = Util.round(iva_importo, 2);

                    double iva_ind = iva_importo * (iva_perc_ind / 100);

                    // aggiungo il prezzo della iva indeducibile all'imponibile
                    imponibile_conto = imponibile_conto + iva_ind;

                    imponibile_conto = Util.round(imponibile_conto, 2);
                }
                
            }
            
            if (imponibile_conto != 0d) {
                Map mir = new HashMap();
                
                mir.put("conto", conto);
                mir.put("iva", mr.get("iva"));
                mir.put("iva_perc", mr.get("iva_perc"));

                if (acquisto) {
                    mir.put("iva_perc_deducibile", iva_perc_ded);
                    mir.put("iva_perc_indeducibile", iva_perc_ind);
                }

                mir.put("iva_imponibile", imponibile_iva);
                mir.put("iva_importo_iva", iva_iva);
                
                mir.put("imponibile", imponibile_conto);
                
                retlist.add(mir);
                
            }
            
        }
        
        return retlist;
    }
    
    /**
     * Ritorna la query della testata del documento con il dettaglio iva
     */
    private static String getSqlTestataDoc(String tabella, Integer id) {
        
        // Builds the header-plus-IVA query shared by generaRegistrazione and
        // getTotaliRighePerConto. It maps the differing purchase and sale column names to common
        // aliases (clifor, totale_imponibile, totale_iva, totale). Purchases join the _iva_ded
        // detail for perc_deducibile, and test_fatt joins test_fatt_xmlpa for split payment. The
        // left join gives one row per IVA code in code order, or a single row with null IVA fields
        // when there is no detail.
        boolean acquisto = tabella.endsWith("_acquisto");
                
        String campo_clifor = (acquisto) ? "fornitore" : "cliente";
        String campo_totale_imponibile = (acquisto) ? "imponibile" : "totale_imponibile";
        String campo_totale_iva = (acquisto) ? "iva" : "totale_iva";
        String campo_totale = (acquisto) ? "importo" : "totale";
        String campo_id_test_fatt = (acquisto) ? "id_test_fatt_acquisto" : "id_test_fatt";
        
        String sql = "select t.id, t.tipo_fattura, t.serie, t.numero, t.anno, t.data, " + campo_clifor + " as clifor, t.conto as conto_clifor" + ", t." + campo_totale_imponibile + " as totale_imponibile" + ", t." + campo_totale_iva + " as totale_iva" + ", t." + campo_totale + " as totale";

        sql += " , i.codice_iva, i.perc_iva, i.imponibile as iva_imponibile, i.iva as iva_iva, i.totale as iva_totale "+(acquisto ? ", i.perc_deducibile" : "");
        sql += " , cf.ragione_sociale";
        sql += " , cf.paese";
        sql += " , t.spese_incasso";
        sql += " , t.spese_trasporto";
        sql += " , t.sconto as sconto_a_importo";
        sql += " , t.totale_imponibile_pre_sconto";
        sql += " , t.totale_ivato_pre_sconto";
        sql += " , t.prezzi_ivati";
        sql += " , t.sconto1";
        sql += " , t.sconto2";
        sql += " , t.sconto3";
        
        
        // Withholding columns are selected only when the plugin is active, which is why
        // generaRegistrazione reads them under the same condition.
        if (main.pluginRitenute) {
                sql += " , t.totale_da_pagare";
                sql += " , t.totale_ritenuta";
                sql += " , t.totaleRivalsa as totale_rivalsa";
                sql += " , t.ritenuta";
                sql += " , t.rivalsa";
        }
        
        
        if (tabella.equalsIgnoreCase("test_fatt")) {
            sql += " , tx.split_payment as split_payment_doc";
        }

        
        if (acquisto) {
            sql += " , numero_doc, serie_doc, data_doc";
        }

        String tabella_det_iva = tabella + "_iva";
        if (acquisto) {
            tabella_det_iva = tabella_det_iva+"_ded";
        }
        
        sql += " from " + tabella + " t left join " + tabella_det_iva + " i on t.id = i.id_padre";
        if (tabella.equalsIgnoreCase("test_fatt")) {
            sql += " left join test_fatt_xmlpa tx on t.id = tx.id_fattura ";
        }
        sql += " left join clie_forn cf on t." + campo_clifor + " = cf.codice";
        sql += " where t.id = " + id;
        sql += " order by i.codice_iva";
        
        return sql;
    }
    
}
