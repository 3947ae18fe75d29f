/*
 * Builds a Jena dataset from a spec resource. It opens one Oracle connection from the spec's
 * connection resource, builds the default model from the defaultModel resource and one model per
 * namedModel resource, and puts them all in an in-memory dataset. All of these models share that
 * one Oracle, which the assembler also keeps so that getOracle and getConnection can hand it out
 * after open has run.
 */
package oracle.spatial.rdf.client.jena.assembler;

import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.assembler.Mode;
import com.hp.hpl.jena.assembler.assemblers.AssemblerBase;
import com.hp.hpl.jena.query.DataSource;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.util.graph.GraphUtils;

import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.spatial.rdf.client.jena.ModelOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.SimpleLog;

	public class OracleDatasetAssembler extends AssemblerBase {
		static SimpleLog log = SimpleLog.getLog(OracleDatasetAssembler.class);

		OracleConnection conn = null;
		/**
		 * Overwritten on each open call, so it holds the connection of the latest dataset built by
		 * this instance; null until open runs.
		 */
		Oracle oracle = null;

		public OracleDatasetAssembler() {
		}

		@Override
		public Dataset open(Assembler a, Resource root, Mode mode) {
			if (log.isDebugEnabled())
				log.debug("open: root " + root.toString());
			Resource connectionSpec = GraphUtils.getResourceValue(root, OracleAssemblerVocab.pConnection);
			OracleConnectionAssembler ca = new OracleConnectionAssembler();
			Oracle oc = ca.open(a, connectionSpec, mode);
			oracle = oc;
			DataSource baseDataset = DatasetFactory.create();
			OracleDefaultModelAssembler oa = new OracleDefaultModelAssembler();
			log.debug("open: set oracle");
			// Must be set before the model assembler's open, since that open builds its graph on
			// whatever Oracle it holds.
			oa.setOracle(oc);
			Resource dmSpec = GraphUtils.getResourceValue(root, OracleAssemblerVocab.pDefaultModel);
			ModelOracleSem defaultM;
			log.debug("open: set graph/model");
			defaultM = oa.open(a, dmSpec, mode);
			baseDataset.setDefaultModel(defaultM);

			OracleNamedModelAssembler nma = new OracleNamedModelAssembler();
			log.debug("open: onma set graph");
			nma.setOracle(oc);
			// NOTE: datasets may have more than one namedModel predicate
			List nl = GraphUtils.multiValue(root, OracleAssemblerVocab.pNamedModel);
			// Each named model is keyed in the dataset by the namedModelURI value on its own spec
			// resource, not by its model name.
			for (int i = 0; i < nl.size(); i++) {
				ModelOracleSem namedModel = nma.open(a, (Resource) nl.get(i), mode);
				// NOTE: the named model predicates contain URI metadata
				String uri = GraphUtils.getAsStringValue((Resource) nl.get(i), OracleAssemblerVocab.pNamedModelURI);
				log.debug("open: named model URI = " + uri);
				baseDataset.addNamedModel(uri, namedModel);
			}
			return baseDataset;
		}

		public Oracle getOracle() {
			log.debug("getOracle: starts");
			return oracle;
		}

		public OracleConnection getConnection() {
			log.debug("getConnection: starts");
			OracleConnection jconn = null;
			try {
				// Any failure, including a null oracle before open has run, is logged and turned
				// into a null result.
				jconn = oracle.getConnection();
				log.debug("getConnection: done");
			} catch (Exception e) {
				log.error("getConnection: ", e);
			}
			return jconn;
		}
	}
