package oracle.spatial.rdf.client.jena;

/**
 * Whether the entailment of an attachment is brought up to date when the graph commits.
 */
public enum InferenceMaintenanceMode {
  NO_UPDATE,
  UPDATE_WHEN_COMMIT
}
