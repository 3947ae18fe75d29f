/*
 * Builds one Oracle-backed model from a named-model spec and provides constructModel, which the
 * default-model assembler also uses. open requires exactly one modelName, reads any rulebaseName
 * values and calls the list form of constructModel, which takes the first list entry as the base
 * model. The string form then wraps any extra models and rulebases in an Attachment, creates the
 * graph and model on the given Oracle, and runs inference before returning.
 */
package oracle.spatial.rdf.client.jena.assembler;

import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.assembler.Mode;
import com.hp.hpl.jena.assembler.assemblers.AssemblerBase;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.util.graph.GraphUtils;

import java.sql.SQLException;
import java.util.List;

import oracle.spatial.rdf.client.jena.Attachment;
import oracle.spatial.rdf.client.jena.GraphOracleSem;
import oracle.spatial.rdf.client.jena.InferenceMaintenanceMode;
import oracle.spatial.rdf.client.jena.ModelOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.QueryOptions;
import oracle.spatial.rdf.client.jena.SimpleLog;

	class OracleNamedModelAssembler extends AssemblerBase {
		static SimpleLog log = SimpleLog.getLog(OracleNamedModelAssembler.class);

		private Oracle oracle;

		/**
		 * Uses the defaults ALLOW_QUERY_INVALID_AND_DUP, NO_UPDATE and no virtual model, so
		 * named-model specs do not read the option properties that the default model reads.
		 */
		static ModelOracleSem constructModel(List<String> lNamedModelNames, List<String> lRuleBaseNames, Oracle pOracle)
		{
			return constructModel(lNamedModelNames, lRuleBaseNames, pOracle, 
					QueryOptions.ALLOW_QUERY_INVALID_AND_DUP, InferenceMaintenanceMode.NO_UPDATE, false);
		}
		
		static ModelOracleSem constructModel(List<String> lNamedModelNames, List<String> lRuleBaseNames, Oracle pOracle,
				QueryOptions pQueryOptions, InferenceMaintenanceMode pIMM, boolean useVirtualModel) {
			// Removes entry 0 from the caller's list, so the list passed in loses its first name;
			// an empty list makes get(0) throw IndexOutOfBoundsException.
			String firstModel = lNamedModelNames.get(0);
			lNamedModelNames.remove(0);
			return constructModel(firstModel, lNamedModelNames, lRuleBaseNames, pOracle, pQueryOptions, pIMM, useVirtualModel);
		}

		static ModelOracleSem constructModel(String firstModel, List<String> lNamedModelNames, List<String> lRuleBaseNames, Oracle pOracle,
				QueryOptions pQueryOptions, InferenceMaintenanceMode pIMM, boolean useVirtualModel) {
			ModelOracleSem lModelOsRet = null;
			
			log.debug("constructModel: firstModelName ", firstModel);
			Attachment lAttachment = null;
			
			// With no attached models and no rulebases the attachment stays null. For example, a
			// spec with modelName M1 and one rulebase RB yields base model M1, an empty model
			// array and the rulebase array [RB].
			if(lNamedModelNames.size() > 0 || lRuleBaseNames.size() > 0)
			{
				lAttachment = Attachment.createInstance(
						lNamedModelNames.toArray(new String[0]),
						lRuleBaseNames.toArray(new String[0]),
						pIMM,
						pQueryOptions);
			}

			// Any exception here, including the wrapped inference failure, is logged and thrown.
			try {
				
				GraphOracleSem lGraphOracleSem = new GraphOracleSem(pOracle,
						firstModel, lAttachment, useVirtualModel);

				lModelOsRet = new ModelOracleSem(lGraphOracleSem);
				
				// Perform inference
				try {
					// A SQLException from inference is wrapped here and then wrapped again by the
					// outer catch, so the caller gets a JenaException whose cause is the inference
					// JenaException.
					lModelOsRet.getGraph().performInference();
				} catch (SQLException e) {
					throw new JenaException("Error in performing inference", e);
				}
			} catch (Exception ex) {
				log.error("Constructing GraphOracleSem: ", ex);
				throw new JenaException("Constructing GraphOracleSem", ex);
			}

			return lModelOsRet;
		}

		/* (non-Javadoc)
		 * @see com.hp.hpl.jena.assembler.Assembler#open(com.hp.hpl.jena.assembler.Assembler, com.hp.hpl.jena.rdf.model.Resource, com.hp.hpl.jena.assembler.Mode)
		 */
		@Override
		public ModelOracleSem open(Assembler a, Resource root, Mode mode) {
			log.debug("open: named model assembler");
			List<String> lNamedModelNames = null;
			List<String> lRuleBaseNames = null;
			//NOTE: model names should have only one model name
			lNamedModelNames = GraphUtils.multiValueString(root, OracleAssemblerVocab.pModelName);
			if (log.isDebugEnabled())
				log.debug("open: model names = " + lNamedModelNames);

			// Two or more modelName values are rejected before the rulebases are read; a spec with
			// none reaches the final throw below.
			if (lNamedModelNames.size() > 1) {
				throw new JenaException("Cannot have more than one model name specified in named model assembler!");
			}

			lRuleBaseNames = GraphUtils.multiValueString(root, 
									OracleAssemblerVocab.pRulebaseName);

			if (log.isDebugEnabled())
				log.debug("open: rulebase names = " + lRuleBaseNames);

			/*
			 * NOTE: exactly one model name must be specified; a spec without
			 * a model name is not supported.
			 */
			if (!lNamedModelNames.isEmpty()) {
				return constructModel(lNamedModelNames, lRuleBaseNames, oracle);
			}
			throw new JenaException("Must specify one and only one model name in named model assembler!");
		}

		public void setOracle(Oracle pOracle) {
			log.debug("setOracle: starts");
			oracle = pOracle;
		}
	}
