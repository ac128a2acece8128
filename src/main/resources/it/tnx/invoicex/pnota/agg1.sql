CREATE TABLE pn_conti (
    id VARCHAR(50) NOT NULL,
    id_padre VARCHAR(50) NULL DEFAULT NULL,
    descrizione VARCHAR(250) NULL DEFAULT NULL,
    livello INT NULL DEFAULT NULL,
    ha_figli TINYINT(1) NULL DEFAULT NULL,
    tipo VARCHAR(3) NULL DEFAULT NULL,
    richiesta_clifor CHAR(1) NOT NULL DEFAULT '',
    richiesta_iva CHAR(1) NOT NULL DEFAULT '',
    codice_esterno VARCHAR(50) NULL DEFAULT NULL,
    PRIMARY KEY (id),
    INDEX id_padre (id_padre)
) ENGINE=InnoDB;

CREATE TABLE pn_conti_standard (
    id VARCHAR(50) NOT NULL,
    descrizione VARCHAR(250) NULL DEFAULT NULL,
    id_conto VARCHAR(50) NULL DEFAULT NULL,
    ordine INT NULL DEFAULT NULL,
    PRIMARY KEY (id),
    INDEX FK_pn_conti_standard_pn_conti (id_conto),
    CONSTRAINT FK_pn_conti_standard_pn_conti FOREIGN KEY (id_conto) REFERENCES pn_conti (id) ON UPDATE CASCADE
) ENGINE=InnoDB;

CREATE TABLE pn_causali (
    id VARCHAR(10) NOT NULL,
    descrizione VARCHAR(250) NULL DEFAULT NULL,
    richiesta_codice_iva TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB;

CREATE TABLE pn_esercizi (
    esercizio VARCHAR(10) NOT NULL,
    dal DATE NULL DEFAULT NULL,
    al DATE NULL DEFAULT NULL,
    PRIMARY KEY (esercizio)
) ENGINE=InnoDB;

CREATE TABLE pn_registrazioni (
    id INT NOT NULL AUTO_INCREMENT,
    numero INT NULL DEFAULT NULL,
    data DATE NULL DEFAULT NULL,
    causale VARCHAR(10) NULL DEFAULT NULL,
    descrizione VARCHAR(250) NULL DEFAULT NULL,
    esercizio VARCHAR(10) NULL DEFAULT NULL,
    id_test_fatt INT NULL DEFAULT NULL,
    id_test_fatt_acquisto INT NULL DEFAULT NULL,
    totale_dare DECIMAL(15,2) NULL DEFAULT NULL,
    totale_avere DECIMAL(15,2) NULL DEFAULT NULL,
    PRIMARY KEY (id),
    INDEX id_test_fatt (id_test_fatt),
    INDEX id_test_fatt_acquisto (id_test_fatt_acquisto)
) ENGINE=InnoDB;

CREATE TABLE pn_registrazioni_righe (
    id INT NOT NULL AUTO_INCREMENT,
    id_padre INT NOT NULL,
    riga INT NULL DEFAULT NULL,
    conto VARCHAR(50) NULL DEFAULT NULL,
    clifor INT NULL DEFAULT NULL,
    dare DECIMAL(15,2) NULL DEFAULT NULL,
    avere DECIMAL(15,2) NULL DEFAULT NULL,
    iva VARCHAR(3) NULL DEFAULT NULL,
    iva_perc DECIMAL(5,2) NULL DEFAULT NULL,
    iva_imponibile DECIMAL(15,2) NULL DEFAULT NULL,
    iva_importo_iva DECIMAL(15,2) NULL DEFAULT NULL,
    iva_perc_deducibile DECIMAL(5,2) NULL DEFAULT NULL,
    iva_perc_indeducibile DECIMAL(5,2) NULL DEFAULT NULL,
    descrizione VARCHAR(250) NULL DEFAULT NULL,
    codice_iva VARCHAR(3) NULL DEFAULT NULL,
    dare_iva DECIMAL(15,2) NULL DEFAULT NULL,
    avere_iva DECIMAL(15,2) NULL DEFAULT NULL,
    PRIMARY KEY (id),
    INDEX conto (conto),
    CONSTRAINT FK_pn_registrazioni_righe_pn_registrazioni FOREIGN KEY (id_padre) REFERENCES pn_registrazioni (id) ON DELETE CASCADE
) ENGINE=InnoDB;

CREATE TABLE pn_temp_bilancio (
    id_user VARCHAR(100) NULL DEFAULT NULL,
    riga INT NULL DEFAULT NULL,
    tipo VARCHAR(2) NULL DEFAULT NULL,
    sx_conto VARCHAR(100) NULL DEFAULT NULL,
    sx_des VARCHAR(250) NULL DEFAULT NULL,
    sx_importo DECIMAL(15,2) NULL DEFAULT NULL,
    sx_clifor INT NULL DEFAULT NULL,
    sx_totale DECIMAL(15,2) NULL DEFAULT NULL,
    dx_conto VARCHAR(100) NULL DEFAULT NULL,
    dx_des VARCHAR(250) NULL DEFAULT NULL,
    dx_importo DECIMAL(15,2) NULL DEFAULT NULL,
    dx_clifor INT NULL DEFAULT NULL,
    dx_totale DECIMAL(15,2) NULL DEFAULT NULL
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS test_fatt_acquisto_iva_ded (
    id_padre INT UNSIGNED NOT NULL DEFAULT 0,
    codice_iva CHAR(3) NOT NULL DEFAULT '',
    perc_iva DECIMAL(5,2) NOT NULL DEFAULT 0,
    imponibile DECIMAL(15,5) NOT NULL DEFAULT 0,
    iva DECIMAL(15,5) NOT NULL DEFAULT 0,
    totale DECIMAL(15,5) NOT NULL DEFAULT 0,
    perc_deducibile DECIMAL(5,2) NOT NULL DEFAULT 100,
    PRIMARY KEY (id_padre, codice_iva, perc_deducibile)
) ENGINE=InnoDB;

INSERT INTO pn_conti (id, id_padre, descrizione, livello, ha_figli, tipo, richiesta_clifor, richiesta_iva) VALUES
    ('01', NULL, 'ATTIVITA''', 1, 1, 'ATT', '', ''),
    ('01.02', '01', 'CREDITI', 2, 1, 'ATT', '', ''),
    ('01.02.001', '01.02', 'Crediti verso clienti', 3, 0, 'ATT', 'S', ''),
    ('01.02.002', '01.02', 'IVA su acquisti', 3, 0, 'ATT', '', 'S'),
    ('02', NULL, 'PASSIVITA''', 1, 1, 'PAS', '', ''),
    ('02.01', '02', 'DEBITI', 2, 1, 'PAS', '', ''),
    ('02.01.001', '02.01', 'Debiti verso fornitori', 3, 0, 'PAS', 'S', ''),
    ('02.30', '02', 'DEBITI TRIBUTARI', 2, 1, 'PAS', '', ''),
    ('02.30.001', '02.30', 'IVA su vendite', 3, 0, 'PAS', '', 'S'),
    ('02.30.011', '02.30', 'Erario c/IVA', 3, 0, 'PAS', '', 'S'),
    ('03', NULL, 'PATRIMONIO NETTO', 1, 0, 'PAT', '', ''),
    ('04', NULL, 'COSTI', 1, 1, 'COS', '', ''),
    ('04.01', '04', 'ACQUISTI', 2, 1, 'COS', '', ''),
    ('04.01.001', '04.01', 'Merci c/acquisti', 3, 0, 'COS', '', ''),
    ('04.02', '04', 'SPESE ACCESSORIE SU ACQUISTI', 2, 1, 'COS', '', ''),
    ('04.02.001', '04.02', 'Spese trasporto acquisti', 3, 0, 'COS', '', ''),
    ('05', NULL, 'RICAVI', 1, 1, 'RIC', '', ''),
    ('05.01', '05', 'VENDITE', 2, 1, 'RIC', '', ''),
    ('05.01.001', '05.01', 'Merci c/vendite', 3, 0, 'RIC', '', ''),
    ('06', NULL, 'CONTI DI RIEPILOGO', 1, 1, 'RIE', '', ''),
    ('06.01', '06', 'CONTO ECONOMICO', 2, 1, 'RIE', '', ''),
    ('06.01.001', '06.01', 'Profitti e perdite', 3, 0, 'RIE', '', ''),
    ('06.02', '06', 'STATO PATRIMONIALE', 2, 1, 'RIE', '', ''),
    ('06.02.001', '06.02', 'Bilancio di apertura', 3, 0, 'RIE', '', ''),
    ('06.02.002', '06.02', 'Bilancio di chiusura', 3, 0, 'RIE', '', '');

INSERT INTO pn_conti_standard (id, descrizione, id_conto, ordine) VALUES
    ('CLI', 'CLIENTI', '01.02.001', 10),
    ('FOR', 'FORNITORI', '02.01.001', 20),
    ('RIC', 'RICAVI DI VENDITA', '05.01.001', 30),
    ('ACQ', 'COSTI DI ACQUISTO', '04.01.001', 40),
    ('IVA-VEN', 'IVA SU VENDITE', '02.30.001', 50),
    ('IVA-ACQ', 'IVA SU ACQUISTI', '01.02.002', 60);

INSERT INTO pn_causali (id, descrizione, richiesta_codice_iva) VALUES
    ('FV', 'Fattura di vendita', 1),
    ('FA', 'Fattura di acquisto', 1),
    ('X-AB', 'Apertura bilancio', 0),
    ('X-CB', 'Chiusura bilancio', 0)
