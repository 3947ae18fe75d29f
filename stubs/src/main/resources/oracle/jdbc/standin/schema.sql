-- Stand-in for the database server: the objects it holds before any client connects
-- (RDF storage, dictionary views, package schemas), created in H2 on first connect.
CREATE SCHEMA IF NOT EXISTS MDSYS;
CREATE SCHEMA IF NOT EXISTS SDO_RDF;
CREATE SCHEMA IF NOT EXISTS SEM_APIS;
CREATE SCHEMA IF NOT EXISTS RDF_APIS;
CREATE SCHEMA IF NOT EXISTS RDF_APIS_INTERNAL;
CREATE SCHEMA IF NOT EXISTS SDO_RDF_INFERENCE;
CREATE SCHEMA IF NOT EXISTS DBMS_ASSERT;

CREATE DOMAIN IF NOT EXISTS SDO_RDF_TRIPLE_S AS ROW(RDF_M_ID NUMBER(38), RDF_S_ID NUMBER(38),
  RDF_P_ID NUMBER(38), RDF_C_ID NUMBER(38), RDF_O_ID NUMBER(38));

CREATE SEQUENCE IF NOT EXISTS MDSYS.RDF_VALUE_ID_SEQ START WITH 1000;
CREATE TABLE IF NOT EXISTS MDSYS.RDF_VALUE$ (
  VALUE_ID NUMBER(38) PRIMARY KEY,
  VALUE_NAME VARCHAR(4000),
  VALUE_TYPE VARCHAR(10),
  VNAME_PREFIX VARCHAR(4000),
  VNAME_SUFFIX VARCHAR(512),
  LITERAL_TYPE VARCHAR(4000),
  LANGUAGE_TYPE VARCHAR(80),
  CANON_ID NUMBER(38),
  LONG_VALUE CLOB);
CREATE INDEX IF NOT EXISTS MDSYS.RDF_VAL_NAMETYLITLNG_IDX
  ON MDSYS.RDF_VALUE$(VALUE_NAME, VALUE_TYPE, LITERAL_TYPE, LANGUAGE_TYPE);
CREATE INDEX IF NOT EXISTS MDSYS.RDF_VAL_PREFIX_IDX ON MDSYS.RDF_VALUE$(VNAME_PREFIX, VNAME_SUFFIX);

CREATE SEQUENCE IF NOT EXISTS MDSYS.RDF_MODEL_ID_SEQ START WITH 1;
CREATE TABLE IF NOT EXISTS MDSYS.RDF_MODEL$ (
  OWNER VARCHAR(128),
  MODEL_ID NUMBER(38) PRIMARY KEY,
  MODEL_NAME VARCHAR(128) UNIQUE,
  TABLE_NAME VARCHAR(128),
  COLUMN_NAME VARCHAR(128));

CREATE TABLE IF NOT EXISTS MDSYS.RDF_RULES_INDEX_INFO (
  OWNER VARCHAR(128),
  INDEX_NAME VARCHAR(128) PRIMARY KEY,
  INDEX_VIEW_NAME VARCHAR(128),
  STATUS VARCHAR(30),
  MODELS VARCHAR(4000),
  RULEBASES VARCHAR(4000),
  OPTIONS VARCHAR(4000));

CREATE TABLE IF NOT EXISTS MDSYS.SEM_VMODEL_DATASETS (
  VIRTUAL_MODEL_NAME VARCHAR(128),
  DATA_TYPE VARCHAR(30),
  DATA_NAME VARCHAR(128));

CREATE TABLE IF NOT EXISTS ALL_TAB_PRIVS (
  GRANTOR VARCHAR(128),
  GRANTEE VARCHAR(128),
  TABLE_SCHEMA VARCHAR(128),
  TABLE_NAME VARCHAR(128),
  PRIVILEGE VARCHAR(40));

CREATE TABLE IF NOT EXISTS USER_PROCEDURES (
  OBJECT_NAME VARCHAR(128) PRIMARY KEY,
  OBJECT_TYPE VARCHAR(30),
  DETERMINISTIC VARCHAR(3));

CREATE TABLE IF NOT EXISTS ALL_TYPE_ATTRS (
  OWNER VARCHAR(128),
  TYPE_NAME VARCHAR(128),
  ATTR_NAME VARCHAR(128),
  ATTR_TYPE_NAME VARCHAR(128));
MERGE INTO ALL_TYPE_ATTRS KEY(TYPE_NAME, ATTR_NAME) VALUES
  ('MDSYS', 'SDO_RDF_TRIPLE_S', 'RDF_M_ID', 'NUMBER'),
  ('MDSYS', 'SDO_RDF_TRIPLE_S', 'RDF_S_ID', 'NUMBER'),
  ('MDSYS', 'SDO_RDF_TRIPLE_S', 'RDF_P_ID', 'NUMBER'),
  ('MDSYS', 'SDO_RDF_TRIPLE_S', 'RDF_C_ID', 'NUMBER'),
  ('MDSYS', 'SDO_RDF_TRIPLE_S', 'RDF_O_ID', 'NUMBER');

CREATE OR REPLACE VIEW ALL_TABLES AS
  SELECT TABLE_SCHEMA OWNER, TABLE_NAME, CAST(NULL AS VARCHAR(30)) TABLESPACE_NAME
  FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE';

CREATE OR REPLACE VIEW V$VERSION AS
  SELECT 'Stand-in database over H2 ' || H2VERSION() BANNER;

-- The built-in rulebases, in the server part's pattern syntax (rdf, rdfs and xsd prefixes;
-- other IRIs written in full). RDFS++ adds to RDFS, OWLPRIME to RDFS++.
CREATE TABLE IF NOT EXISTS MDSYS.RDF_RULES$ (
  RULEBASE VARCHAR(128),
  NAME VARCHAR(128),
  ANTECEDENTS VARCHAR(4000),
  FILTER VARCHAR(4000),
  CONSEQUENTS VARCHAR(4000),
  PRIMARY KEY (RULEBASE, NAME));
MERGE INTO MDSYS.RDF_RULES$ KEY(RULEBASE, NAME) VALUES
  ('RDFS', 'RDFS-RDF1', '(?u ?a ?y)', NULL, '(?a rdf:type rdf:Property)'),
  ('RDFS', 'RDFS-RDFS2', '(?a rdfs:domain ?x) (?u ?a ?y)', NULL, '(?u rdf:type ?x)'),
  ('RDFS', 'RDFS-RDFS3', '(?a rdfs:range ?x) (?u ?a ?O)', NULL, '(?O rdf:type ?x)'),
  ('RDFS', 'RDFS-RDFS4A', '(?u ?a ?x)', NULL, '(?u rdf:type rdfs:Resource)'),
  ('RDFS', 'RDFS-RDFS4B', '(?u ?a ?O)', NULL, '(?O rdf:type rdfs:Resource)'),
  ('RDFS', 'RDFS-RDFS5', '(?u rdfs:subPropertyOf ?v) (?v rdfs:subPropertyOf ?x)', NULL, '(?u rdfs:subPropertyOf ?x)'),
  ('RDFS', 'RDFS-RDFS6', '(?u rdf:type rdf:Property)', NULL, '(?u rdfs:subPropertyOf ?u)'),
  ('RDFS', 'RDFS-RDFS7', '(?a rdfs:subPropertyOf ?b) (?u ?a ?y)', NULL, '(?u ?b ?y)'),
  ('RDFS', 'RDFS-RDFS8', '(?u rdf:type rdfs:Class)', NULL, '(?u rdfs:subClassOf rdfs:Resource)'),
  ('RDFS', 'RDFS-RDFS9', '(?u rdfs:subClassOf ?x) (?v rdf:type ?u)', NULL, '(?v rdf:type ?x)'),
  ('RDFS', 'RDFS-RDFS10', '(?u rdf:type rdfs:Class)', NULL, '(?u rdfs:subClassOf ?u)'),
  ('RDFS', 'RDFS-RDFS11', '(?u rdfs:subClassOf ?v) (?v rdfs:subClassOf ?x)', NULL, '(?u rdfs:subClassOf ?x)'),
  ('RDFS', 'RDFS-RDFS12', '(?u rdf:type rdfs:ContainerMembershipProperty)', NULL, '(?u rdfs:subPropertyOf rdfs:member)'),
  ('RDFS', 'RDFS-RDFS13', '(?u rdf:type rdfs:Datatype)', NULL, '(?u rdfs:subClassOf rdfs:Literal)'),
  ('RDFS', 'RDFS-AXIOMS', NULL, NULL, '(rdf:type rdfs:domain rdfs:Resource) (rdf:type rdfs:range rdfs:Class) (rdfs:domain rdfs:domain rdf:Property) (rdfs:range rdfs:domain rdf:Property) (rdfs:subPropertyOf rdfs:domain rdf:Property) (rdfs:subClassOf rdfs:domain rdfs:Class) (rdfs:subPropertyOf rdfs:range rdf:Property) (rdfs:subClassOf rdfs:range rdfs:Class)'),
  ('RDFS++', 'RDFSPP-SAMEAS-SYM', '(?x <http://www.w3.org/2002/07/owl#sameAs> ?y)', '"x" <> "y"', '(?y <http://www.w3.org/2002/07/owl#sameAs> ?x)'),
  ('RDFS++', 'RDFSPP-IFP', '(?p rdf:type <http://www.w3.org/2002/07/owl#InverseFunctionalProperty>) (?x ?p ?z) (?y ?p ?z)', '"x" <> "y"', '(?x <http://www.w3.org/2002/07/owl#sameAs> ?y)'),
  ('OWLPRIME', 'OWLPRIME-TRANS', '(?p rdf:type <http://www.w3.org/2002/07/owl#TransitiveProperty>) (?x ?p ?y) (?y ?p ?z)', NULL, '(?x ?p ?z)'),
  ('OWLPRIME', 'OWLPRIME-SYMM', '(?p rdf:type <http://www.w3.org/2002/07/owl#SymmetricProperty>) (?x ?p ?y)', NULL, '(?y ?p ?x)'),
  ('OWLPRIME', 'OWLPRIME-EQCLASS', '(?c <http://www.w3.org/2002/07/owl#equivalentClass> ?d)', NULL, '(?c rdfs:subClassOf ?d) (?d rdfs:subClassOf ?c)'),
  ('OWLPRIME', 'OWLPRIME-INV', '(?p <http://www.w3.org/2002/07/owl#inverseOf> ?q) (?x ?p ?y)', NULL, '(?y ?q ?x)');
CREATE OR REPLACE VIEW MDSYS.RDFR_RDFS AS
  SELECT NAME, ANTECEDENTS, FILTER, CONSEQUENTS FROM MDSYS.RDF_RULES$ WHERE RULEBASE = 'RDFS';
CREATE OR REPLACE VIEW MDSYS."RDFR_RDFS++" AS
  SELECT NAME, ANTECEDENTS, FILTER, CONSEQUENTS FROM MDSYS.RDF_RULES$ WHERE RULEBASE IN ('RDFS', 'RDFS++');
CREATE OR REPLACE VIEW MDSYS.RDFR_OWLPRIME AS
  SELECT NAME, ANTECEDENTS, FILTER, CONSEQUENTS FROM MDSYS.RDF_RULES$;
