-- Stand-in for the host program's tables (not the real schema): only the columns the plug-in, the host
-- stand-ins and the jobs use. DbChanges adds ts, ts_gen_totali and conto columns and creates test_fatt_iva,
-- test_fatt_acquisto_iva; agg1.sql creates test_fatt_acquisto_iva_ded and the pn_* tables.

CREATE TABLE codici_iva (
    codice VARCHAR(3) NOT NULL,
    descrizione VARCHAR(100) NULL,
    percentuale DECIMAL(5,2) NOT NULL DEFAULT 0,
    PRIMARY KEY (codice)
) ENGINE=InnoDB;

INSERT INTO codici_iva (codice, descrizione, percentuale) VALUES
    ('22', 'Iva 22%', 22), ('10', 'Iva 10%', 10), ('4', 'Iva 4%', 4), ('E', 'Esente art. 10', 0);

CREATE TABLE dati_azienda (
    id INT NOT NULL,
    ragione_sociale VARCHAR(100) NULL,
    indirizzo VARCHAR(100) NULL,
    localita VARCHAR(100) NULL,
    cap VARCHAR(10) NULL,
    provincia VARCHAR(2) NULL,
    cfiscale VARCHAR(16) NULL,
    piva VARCHAR(11) NULL,
    json_param_contab TEXT NULL,
    includi_rivalsa_in_iva TINYINT(1) NOT NULL DEFAULT 1,
    sottrai_rivalsa TINYINT(1) NOT NULL DEFAULT 0,
    codice_iva_spese VARCHAR(3) NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB;

INSERT INTO dati_azienda (id, ragione_sociale, indirizzo, localita, cap, provincia, cfiscale, piva)
    VALUES (1, 'Azienda di prova srl', 'Via Roma 1', 'Milano', '20100', 'MI', '01234567890', '01234567890');

CREATE TABLE clie_forn (
    codice INT NOT NULL,
    ragione_sociale VARCHAR(100) NULL,
    indirizzo VARCHAR(100) NULL,
    localita VARCHAR(100) NULL,
    cap VARCHAR(10) NULL,
    provincia VARCHAR(2) NULL,
    paese VARCHAR(2) NULL,
    cfiscale VARCHAR(16) NULL,
    piva_cfiscale VARCHAR(16) NULL,
    telefono VARCHAR(30) NULL,
    fax VARCHAR(30) NULL,
    cellulare VARCHAR(30) NULL,
    email VARCHAR(100) NULL,
    web VARCHAR(100) NULL,
    note TEXT NULL,
    PRIMARY KEY (codice)
) ENGINE=InnoDB;

CREATE TABLE articoli (
    codice VARCHAR(20) NOT NULL,
    descrizione VARCHAR(255) NULL,
    PRIMARY KEY (codice)
) ENGINE=InnoDB;

CREATE TABLE test_fatt (
    id INT UNSIGNED NOT NULL AUTO_INCREMENT,
    serie VARCHAR(5) NOT NULL DEFAULT '',
    numero INT NULL,
    anno INT NULL,
    data DATE NULL,
    tipo_fattura INT NOT NULL DEFAULT 1,
    cliente INT NULL,
    prezzi_ivati TINYINT(1) NOT NULL DEFAULT 0,
    sconto1 DECIMAL(5,2) NOT NULL DEFAULT 0,
    sconto2 DECIMAL(5,2) NOT NULL DEFAULT 0,
    sconto3 DECIMAL(5,2) NOT NULL DEFAULT 0,
    sconto DECIMAL(15,5) NOT NULL DEFAULT 0,
    spese_trasporto DECIMAL(15,5) NOT NULL DEFAULT 0,
    spese_incasso DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_imponibile_pre_sconto DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_ivato_pre_sconto DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_imponibile DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_iva DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_da_pagare DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_ritenuta DECIMAL(15,5) NOT NULL DEFAULT 0,
    totaleRivalsa DECIMAL(15,5) NOT NULL DEFAULT 0,
    ritenuta INT NULL,
    rivalsa INT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB;

CREATE TABLE test_fatt_acquisto (
    id INT UNSIGNED NOT NULL AUTO_INCREMENT,
    serie VARCHAR(5) NOT NULL DEFAULT '',
    numero INT NULL,
    anno INT NULL,
    data DATE NULL,
    tipo_fattura INT NOT NULL DEFAULT 1,
    fornitore INT NULL,
    serie_doc VARCHAR(5) NOT NULL DEFAULT '',
    numero_doc VARCHAR(20) NULL,
    data_doc DATE NULL,
    prezzi_ivati TINYINT(1) NOT NULL DEFAULT 0,
    sconto1 DECIMAL(5,2) NOT NULL DEFAULT 0,
    sconto2 DECIMAL(5,2) NOT NULL DEFAULT 0,
    sconto3 DECIMAL(5,2) NOT NULL DEFAULT 0,
    sconto DECIMAL(15,5) NOT NULL DEFAULT 0,
    spese_trasporto DECIMAL(15,5) NOT NULL DEFAULT 0,
    spese_incasso DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_imponibile_pre_sconto DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_ivato_pre_sconto DECIMAL(15,5) NOT NULL DEFAULT 0,
    imponibile DECIMAL(15,5) NOT NULL DEFAULT 0,
    iva DECIMAL(15,5) NOT NULL DEFAULT 0,
    importo DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_da_pagare DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_ritenuta DECIMAL(15,5) NOT NULL DEFAULT 0,
    totaleRivalsa DECIMAL(15,5) NOT NULL DEFAULT 0,
    ritenuta INT NULL,
    rivalsa INT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB;

CREATE TABLE righ_fatt (
    id INT UNSIGNED NOT NULL AUTO_INCREMENT,
    id_padre INT UNSIGNED NOT NULL,
    riga INT NULL,
    codice_articolo VARCHAR(20) NULL,
    descrizione VARCHAR(255) NULL,
    quantita DECIMAL(15,5) NOT NULL DEFAULT 0,
    prezzo DECIMAL(15,5) NOT NULL DEFAULT 0,
    sconto1 DECIMAL(5,2) NOT NULL DEFAULT 0,
    sconto2 DECIMAL(5,2) NOT NULL DEFAULT 0,
    iva VARCHAR(3) NULL,
    totale_imponibile DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_ivato DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_imponibile_netto DECIMAL(15,5) NOT NULL DEFAULT 0,
    prezzo_netto_unitario DECIMAL(15,5) NOT NULL DEFAULT 0,
    prezzo_netto_totale DECIMAL(15,5) NOT NULL DEFAULT 0,
    prezzo_ivato_netto_totale DECIMAL(15,5) NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    INDEX (id_padre)
) ENGINE=InnoDB;

CREATE TABLE righ_fatt_acquisto (
    id INT UNSIGNED NOT NULL AUTO_INCREMENT,
    id_padre INT UNSIGNED NOT NULL,
    riga INT NULL,
    codice_articolo VARCHAR(20) NULL,
    descrizione VARCHAR(255) NULL,
    quantita DECIMAL(15,5) NOT NULL DEFAULT 0,
    prezzo DECIMAL(15,5) NOT NULL DEFAULT 0,
    sconto1 DECIMAL(5,2) NOT NULL DEFAULT 0,
    sconto2 DECIMAL(5,2) NOT NULL DEFAULT 0,
    iva VARCHAR(3) NULL,
    iva_deducibile DECIMAL(5,2) NOT NULL DEFAULT 100,
    totale_imponibile DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_ivato DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale_imponibile_netto DECIMAL(15,5) NOT NULL DEFAULT 0,
    prezzo_netto_unitario DECIMAL(15,5) NOT NULL DEFAULT 0,
    prezzo_netto_totale DECIMAL(15,5) NOT NULL DEFAULT 0,
    prezzo_ivato_netto_totale DECIMAL(15,5) NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    INDEX (id_padre)
) ENGINE=InnoDB;

CREATE TABLE test_fatt_xmlpa (
    id_fattura INT UNSIGNED NOT NULL,
    split_payment TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (id_fattura)
) ENGINE=InnoDB;

CREATE TABLE test_ddt (id INT UNSIGNED NOT NULL AUTO_INCREMENT, PRIMARY KEY (id)) ENGINE=InnoDB;

CREATE TABLE test_ddt_acquisto (id INT UNSIGNED NOT NULL AUTO_INCREMENT, PRIMARY KEY (id)) ENGINE=InnoDB;

CREATE TABLE test_ordi (id INT UNSIGNED NOT NULL AUTO_INCREMENT, PRIMARY KEY (id)) ENGINE=InnoDB;

CREATE TABLE test_ordi_acquisto (id INT UNSIGNED NOT NULL AUTO_INCREMENT, PRIMARY KEY (id)) ENGINE=InnoDB;

CREATE TABLE righ_ddt (id INT UNSIGNED NOT NULL AUTO_INCREMENT, id_padre INT UNSIGNED NOT NULL, PRIMARY KEY (id)) ENGINE=InnoDB;

CREATE TABLE righ_ddt_acquisto (id INT UNSIGNED NOT NULL AUTO_INCREMENT, id_padre INT UNSIGNED NOT NULL, PRIMARY KEY (id)) ENGINE=InnoDB;

CREATE TABLE righ_ordi (id INT UNSIGNED NOT NULL AUTO_INCREMENT, id_padre INT UNSIGNED NOT NULL, PRIMARY KEY (id)) ENGINE=InnoDB;

CREATE TABLE righ_ordi_acquisto (id INT UNSIGNED NOT NULL AUTO_INCREMENT, id_padre INT UNSIGNED NOT NULL, PRIMARY KEY (id)) ENGINE=InnoDB;

CREATE TABLE accessi_tipi_permessi (
    id INT NOT NULL,
    descrizione VARCHAR(100) NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB;

CREATE TABLE accessi_ruoli_permessi (
    id_role INT NOT NULL,
    id_privilegio INT NOT NULL,
    lettura TINYINT(1) NOT NULL DEFAULT 0,
    scrittura TINYINT(1) NOT NULL DEFAULT 0,
    cancella TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (id_role, id_privilegio)
) ENGINE=InnoDB;

CREATE TABLE tipi_ritenuta (
    id INT NOT NULL AUTO_INCREMENT,
    descrizione VARCHAR(100) NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB;

CREATE TABLE tipi_rivalsa (
    id INT NOT NULL AUTO_INCREMENT,
    descrizione VARCHAR(100) NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB;
