package oracle.spatial.rdf.client.jena;

/**
 * The other models and the rulebases attached to a graph, with the inference
 * maintenance mode and the query options used for its entailment.
 */
public class Attachment {

  /** A graph without attached models or rulebases has no attachment. */
  public static final Attachment NO_ATTACHMENT = null;

  private final String[] models;
  private final String[] rulebases;
  private final InferenceMaintenanceMode imm;
  private final QueryOptions queryOptions;

  private Attachment(String[] models, String[] rulebases,
      InferenceMaintenanceMode imm, QueryOptions queryOptions) {
    this.models = (models == null) ? new String[0] : models;
    this.rulebases = (rulebases == null) ? new String[0] : rulebases;
    this.imm = imm;
    this.queryOptions = queryOptions;
  }

  /**
   * @param models the models attached besides the graph's own model
   * @param rulebases the rulebases whose entailment is included
   * @param imm whether the entailment is updated when the graph commits
   * @param queryOptions the entailment statuses queries accept; may be null
   */
  public static Attachment createInstance(String[] models, String[] rulebases,
      InferenceMaintenanceMode imm, QueryOptions queryOptions) {
    return new Attachment(models, rulebases, imm, queryOptions);
  }

  /**
   * Returns the attached models, not including the graph's own model.
   */
  public String[] getModels() {
    return models;
  }

  public String[] getRulebases() {
    return rulebases;
  }

  public boolean hasAnyRulebase() {
    return rulebases.length > 0;
  }

  /**
   * Returns the query options, or null if none were given.
   */
  public QueryOptions getQueryOptions() {
    return queryOptions;
  }

  public boolean updateEntailmentWhenCommit() {
    return imm == InferenceMaintenanceMode.UPDATE_WHEN_COMMIT;
  }
}
