/*
 * Builds the default model of a dataset from its spec resource. It reads the first model name, the
 * attached model names, the rulebase names and three options, and maps each option string to an
 * enum value with a fallback. It then hands everything to OracleNamedModelAssembler.constructModel
 * together with the Oracle stored by setOracle, which must be called before open.
 */
package oracle.spatial.rdf.client.jena.assembler;

import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.assembler.Mode;
import com.hp.hpl.jena.assembler.assemblers.AssemblerBase;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.util.graph.GraphUtils;

import java.util.List;

import oracle.spatial.rdf.client.jena.InferenceMaintenanceMode;
import oracle.spatial.rdf.client.jena.ModelOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.QueryOptions;
import oracle.spatial.rdf.client.jena.SimpleLog;

	class OracleDefaultModelAssembler extends AssemblerBase {
		static SimpleLog log = SimpleLog.getLog(OracleDefaultModelAssembler.class);

	    private Oracle oracle;

	    @Override
		public ModelOracleSem open(Assembler a, Resource root, Mode mode) {
	    	log.debug("open: default model assembler");
	    	List<String> modelNames = null;
			List<String> rulebaseNames = null;
			QueryOptions options;
			InferenceMaintenanceMode imm;
			boolean useVM = false;
			
	    	// Get the first model's name
			List<String> firstModels = GraphUtils.multiValueString(root, OracleAssemblerVocab.pFirstModel);

			modelNames = GraphUtils.multiValueString(root, OracleAssemblerVocab.pModelName);
			
			// Get the query option
			List<String> qoList = GraphUtils.multiValueString(root, OracleAssemblerVocab.pQueryOptions);
			// Only the element at index 0 is read, and it is compared case-sensitively; a missing
			// list or unknown text such as "allow_query_invalid" gives
			// ALLOW_QUERY_INVALID_AND_DUP.
			if(qoList == null || qoList.size() == 0)
			{
				options = QueryOptions.ALLOW_QUERY_INVALID_AND_DUP;
			}
			else
			{
				if("ALLOW_QUERY_INVALID".equals(qoList.get(0)))
				{
					options = QueryOptions.ALLOW_QUERY_INVALID;
				}
				else if("ALLOW_QUERY_INCOMPLETE".equals(qoList.get(0)))
				{
					options = QueryOptions.ALLOW_QUERY_INCOMPLETE;
				}
				else if("QUERY_VALID_ONLY".equals(qoList.get(0)))
				{
					options = QueryOptions.QUERY_VALID_ONLY;
				}
				else if("ALLOW_QUERY_INVALID_AND_DUP".equals(qoList.get(0)))
				{
					options = QueryOptions.ALLOW_QUERY_INVALID_AND_DUP;
				}
				else if("ALLOW_QUERY_INCOMPLETE_AND_DUP".equals(qoList.get(0)))
				{
					options = QueryOptions.ALLOW_QUERY_INCOMPLETE_AND_DUP;
				}
				else if("ALLOW_QUERY_VALID_AND_DUP".equals(qoList.get(0)))
				{
					options = QueryOptions.ALLOW_QUERY_VALID_AND_DUP;
				}
				else
				{
					// default
					options = QueryOptions.ALLOW_QUERY_INVALID_AND_DUP;
				}
			}
			
			// Get the inference maintenance mode
			List<String> immList = GraphUtils.multiValueString(root, OracleAssemblerVocab.pIMM);
			// Same rule as the query option: anything other than the exact text
			// UPDATE_WHEN_COMMIT, including no value, gives NO_UPDATE.
			if(immList == null || immList.size() == 0)
			{
				imm = InferenceMaintenanceMode.NO_UPDATE;
			}
			else
			{
				if("NO_UPDATE".equals(immList.get(0)))
				{
					imm = InferenceMaintenanceMode.NO_UPDATE;
				}
				else if("UPDATE_WHEN_COMMIT".equals(immList.get(0)))
				{
					imm = InferenceMaintenanceMode.UPDATE_WHEN_COMMIT;
				}
				else
				{
					// default
					imm = InferenceMaintenanceMode.NO_UPDATE;
				}
			}

			// Get the use virtual model flag
			List<String> useVMList = GraphUtils.multiValueString(root, OracleAssemblerVocab.pUseVM);
			if(useVMList == null || useVMList.size() == 0)
			{
				useVM = false;
			}
			else
			{
				// Compared without regard to case, so TRUE or True switches virtual models on; any
				// other text, such as yes, leaves them off.
				if("true".equalsIgnoreCase(useVMList.get(0)))
				{
					useVM = true;
				}
				else
				{
					useVM = false;
				}
			}
			
			if (log.isDebugEnabled()) {
				log.debug("open: model names = ", modelNames);
				log.debug("open: query option ", options.toString());
				log.debug("open: imm ", imm.toString());
				log.debug("open: useVirtualModel ", Boolean.toString(useVM));
			}
			
			rulebaseNames = GraphUtils.multiValueString(root, 
					OracleAssemblerVocab.pRulebaseName);
			if (log.isDebugEnabled())
				log.debug("open: rulebase names = " + rulebaseNames);
			
			/*
			 * NOTE: the first model is not included in the attachedModels list
			 */
			if (!firstModels.isEmpty()) {
				// Only the first firstModel value becomes the base model and any further values
				// are ignored, while every modelName value is attached to it.
				return OracleNamedModelAssembler.constructModel(firstModels.get(0),
						modelNames, rulebaseNames, oracle, options, imm, useVM);
			}
			throw new JenaException("Must specify at least the firstModel");
		}

		/**
		 * Called by the dataset assembler before open; without it, open passes a null Oracle to
		 * constructModel.
		 */
		void setOracle(Oracle oc) {
			log.debug("setOracle: starts");
			oracle = oc;
		}
	}
