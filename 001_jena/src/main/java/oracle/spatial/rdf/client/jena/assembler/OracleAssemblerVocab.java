/*
 * Names the RDF terms an assembler spec uses for Oracle connections, datasets and models, each
 * made by joining one namespace with a local name through Vocab. Loading the class runs init,
 * which binds the Dataset type in Jena's general assembler group to an OracleDatasetAssembler, so
 * a spec resource of that type is opened by it. Later init calls do nothing.
 */
package oracle.spatial.rdf.client.jena.assembler;

import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.assembler.assemblers.AssemblerGroup;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import oracle.spatial.rdf.client.jena.SimpleLog;

	public class OracleAssemblerVocab {
		static SimpleLog log = SimpleLog.getLog(OracleAssemblerVocab.class);

		private static final String NS = "http://www.oracle.com/2009/05/orardf/jena-joseki-ns#";

		public static String getURI() {
			return NS;
		}

		/*
		 * resource types:
		 * OracleConnection, Dataset, Model, Graph
		 * 
		 *  propery: connection, user, password, driver, jdbcURL, layout, poolSize
		 *  defaultModel, namedModel
		 * */
		public static final Resource OracleConnectionAssemblerType = Vocab.type(NS, "OracleConnection");
		public static final Resource OracleDatasetAssemblerType = Vocab.type(NS, "Dataset");
		public static final Resource ModelType = Vocab.type(NS, "Model");
		public static final Resource GraphType = Vocab.type(NS, "Graph");

		// Properties
		public static final Property pDefaultModel	= Vocab.property(NS, "defaultModel");
		public static final Property pNamedModel    = Vocab.property(NS, "namedModel");
		public static final Property pQueryOptions  = Vocab.property(NS, "queryOptions");
		public static final Property pIMM			= Vocab.property(NS, "inferenceMaintenanceMode");
		public static final Property pUseVM			= Vocab.property(NS, "useVM");
		public static final Property pNamedModelURI	= Vocab.property(NS, "namedModelURI");
		
		public static final Property pFirstModel	= Vocab.property(NS, "firstModel");
		public static final Property pModelName     = Vocab.property(NS, "modelName");
		public static final Property pRulebaseName	= Vocab.property(NS, "rulebaseName");

		public static final Property pDataset       = Vocab.property(NS, "dataset");
		public static final Property pGraphData     = Vocab.property(NS, "graph");
		public static final Property pNamedGraph	= Vocab.property(NS, "namedGraph");
		public static final Property pMain			= Vocab.property(NS, "main");
		public static final Property pClassname		= Vocab.property(NS, "classname");
		public static final Property pArgs			= Vocab.property(NS, "args");
		/**
		 * Same URI as featureNameProperty, just as pArgValue shares its URI with
		 * featureValueProperty.
		 */
		public static final Property pArgName		= Vocab.property(NS, "name");
		public static final Property pArgValue		= Vocab.property(NS, "value");
		public static final Property pOutputFormat	= Vocab.property(NS, "outputFormat");

		public static final Property pDriver        = Vocab.property(NS, "driver");
		public static final Property pJDBC          = Vocab.property(NS, "jdbcURL");
		public static final Property pPoolSize      = Vocab.property(NS, "poolSize");

		/**
		 * These local names start with a capital, unlike the rest, and URIs match exactly, so a
		 * spec must spell User and Password this way.
		 */
		public static final Property pUser			= Vocab.property(NS, "User");
		public static final Property pPassword		= Vocab.property(NS, "Password");

		public static final Property pLayout        = Vocab.property(NS, "layout");
		public static final Property pConnection    = Vocab.property(NS, "connection");

		public static final Property featureProperty		 = Vocab.property(NS, "feature");
		public static final Property featureNameProperty	 = Vocab.property(NS, "name");
		public static final Property featureValueProperty  = Vocab.property(NS, "value");

		/**
		 * Must stay above the static block: static initializers run in textual order, so if this
		 * line came after it, this initializer would reset the flag that init had just set.
		 */
		private static boolean initialized = false;
		
		static {
			init() ;
		}

		/**
		 * Synchronized so two threads cannot both pass the flag check and register twice; the flag
		 * is set only after register returns.
		 */
		public static synchronized void init() {
		    if ( initialized ) {
				return;
			}

			// Add assemblers.
			register(Assembler.general) ;
			initialized = true;
		}

		/**
		 * Binds only the Dataset type; connection and model specs inside a dataset are opened by
		 * OracleDatasetAssembler directly, not through the group.
		 */
		public static void register(AssemblerGroup aGroup) {
			assemblerClass(aGroup, OracleDatasetAssemblerType, new OracleDatasetAssembler()) ;
		}

		private static void assemblerClass(AssemblerGroup aGroup, Resource resource, Assembler assembler) {
			// A null group falls back to the general group.
			if ( aGroup == null )
				aGroup = Assembler.general ;
			aGroup.implementWith(resource, assembler) ;
		}
	}
