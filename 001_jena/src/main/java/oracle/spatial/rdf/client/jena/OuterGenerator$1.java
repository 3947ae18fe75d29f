package oracle.spatial.rdf.client.jena;

class OuterGenerator$1 {}
