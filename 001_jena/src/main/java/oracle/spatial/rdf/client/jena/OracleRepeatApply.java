/*
 * Evaluates a SPARQL algebra operator against an Oracle semantic store once for each incoming
 * solution. Jena's repeat-apply iterator calls nextStage for each outer binding. nextStage
 * substitutes the binding into the operator, builds a SQL query around table(sem_match(...)), and
 * joins the resulting rows back to that binding. buildSemMatchQueryPrefix writes the inner select
 * list, the outer projection used when a slice is pushed down, and the bind values for ?
 * placeholders, and stores a per-variable column guide on the shared OracleOpExecutor before the
 * query runs. getSemMatchQuerySuffix supplies the models, rulebases, options and an optional where
 * clause. SQL errors other than codes 3111 and 1013 make the stage fall back to Jena's own
 * evaluation, while the status exceptions and those two codes end the query with a JenaException.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.algebra.op.OpSlice;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterCommonParent;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterRepeatApply;
import com.hp.hpl.jena.sparql.engine.main.QC;
import com.hp.hpl.jena.sparql.expr.ExprFunction;
import com.hp.hpl.jena.sparql.expr.nodevalue.NodeValueString;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class OracleRepeatApply extends QueryIterRepeatApply {
	
	static SimpleLog log = SimpleLog.getLog(OracleRepeatApply.class);

	/**
	 * Operator evaluated at each stage; when the outer binding is empty it is used as is.
	 */
	Op op = null;
	GraphOracleSem gos = null;
	/**
	 * Visitor already run over op; it is reused only when the outer binding is empty, because any
	 * substitution changes the SPARQL text and maps it produced.
	 */
	OpToSemMatchVisitor m_opVisitor = null;
	/**
	 * Executor shared by every stage: it supplies the query ID, hint, distinct, CLOB and AP
	 * settings, builds the result iterator, and receives the column guide written by
	 * buildSemMatchQueryPrefix.
	 */
	OracleOpExecutor ooe = null;
	ExecutionContext ec = null;

	/**
	 * IRIs matched against the function IRI of a FuncMap entry in buildSemMatchQueryPrefix; the
	 * user-defined one is a prefix followed by a SQL function name, the others are compared whole.
	 */
	public static final String JENA_ADAPTOR_EXT_FUNC_USER_DEF = "http://oracle.com/semtech/jena-adaptor/ext/user-def-function#";
	public static final String JENA_ADAPTOR_EXT_FUNC_UPPER_LITERAL = "http://oracle.com/semtech/jena-adaptor/ext/function#upper-literal";
	public static final String JENA_ADAPTOR_EXT_FUNC_LOWER_LITERAL = "http://oracle.com/semtech/jena-adaptor/ext/function#lower-literal";
	public static final String JENA_ADAPTOR_EXT_FUNC_BUILD_URI_FOR_ID = "http://oracle.com/semtech/jena-adaptor/ext/function#build-uri-for-id";
	public static final String JENA_ADAPTOR_EXT_FUNC_DUMMY = "http://oracle.com/semtech/jena-adaptor/ext/function#dummy";
	public static final String JENA_ADAPTOR_EXT_FUNC_LITERAL_STRLEN = "http://oracle.com/semtech/jena-adaptor/ext/function#literal-strlen";
	public static final String JENA_ADAPTOR_EXT_FUNC_CONCAT_TWOLITERALS = "http://oracle.com/semtech/jena-adaptor/ext/function#concat-literals";

	/**
	 * Dotted SQL identifier: each part starts with a letter, then letters, digits, _, $ or #, so
	 * "schema.my_fn" matches and "fn(x)" does not; only matching names are spliced into the SQL
	 * text.
	 */
	private static final Pattern SQL_FUNC_NAME =
		Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)*");

	
    /**
     * IRIs grouped by argument count; a HashSet keeps one entry per IRI, so the repeated
     * lower-literal add still leaves five one-argument entries.
     */
    static HashSet m_hsSupportedOneArgExtFunc = null;
    static HashSet m_hsSupportedTwoArgExtFunc = null;

    static {
    	m_hsSupportedOneArgExtFunc = new HashSet();
    	m_hsSupportedOneArgExtFunc.add(JENA_ADAPTOR_EXT_FUNC_UPPER_LITERAL);
    	m_hsSupportedOneArgExtFunc.add(JENA_ADAPTOR_EXT_FUNC_LOWER_LITERAL);
    	m_hsSupportedOneArgExtFunc.add(JENA_ADAPTOR_EXT_FUNC_BUILD_URI_FOR_ID);
    	m_hsSupportedOneArgExtFunc.add(JENA_ADAPTOR_EXT_FUNC_DUMMY);    	
    	m_hsSupportedOneArgExtFunc.add(JENA_ADAPTOR_EXT_FUNC_LOWER_LITERAL);
    	m_hsSupportedOneArgExtFunc.add(JENA_ADAPTOR_EXT_FUNC_LITERAL_STRLEN);

    	m_hsSupportedTwoArgExtFunc = new HashSet();
    	m_hsSupportedTwoArgExtFunc.add(JENA_ADAPTOR_EXT_FUNC_CONCAT_TWOLITERALS);
    }
	
    /**
     * Keeps the operator, visitor, graph and executor for nextStage; the superclass draws bindings
     * from input and calls nextStage once per binding.
     */
    public OracleRepeatApply(QueryIterator input, Op op, ExecutionContext context, 
					    		OpToSemMatchVisitor opVisitor,
					    		GraphOracleSem gos,
					    		OracleOpExecutor ooe) {
	
    	super(input, context);
	
    	this.op = op; 
    	this.gos = gos;
    	this.m_opVisitor = opVisitor;
    	this.ooe = ooe;
    	this.ec = context;
    }
    
    /**
     * Builds and runs one SQL statement for this binding. With OFFSET 10 LIMIT 5 the text is:
     * select <projection> from ( select rownum as "$RDFROWNUM", inner.* from ( select <columns>
     * from table(sem_match(...)) <order by> ) inner where rownum <= 15 ) where "$RDFROWNUM" > 10.
     */
    protected QueryIterator nextStage(Binding outer) {
		StringBuilder sb = null;
		OracleLeanQueryIter oLQIter = null;
		OracleSemIterator semIter = null;
		OpToSemMatchVisitor opVisitor = null;

		Op substitutedOp = null;
		
		// An empty binding has nothing to substitute, so the original operator is kept.
		if (outer.size() == 0) {
			substitutedOp = this.op;
		}
		else {
			// Replaces variables bound in outer with their values, so the SQL fetches only
			// solutions compatible with this binding.
			substitutedOp = QC.substitute(this.op, outer);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("nextStage:  outerBinding is ", outer.toString() + " , size = " + outer.size()); 
			log.debug("nextStage: op (after substitute if needed) is ", substitutedOp.toString());
		}
		
		ArrayList<Object> param = null;
		
		// revisit the query if the outer binding is not blank
		if (outer.size() == 0) {
			log.debug("nextStage: the old op visitor is usable");
			opVisitor = this.m_opVisitor;
		}
		else {
			log.debug("nextStage: has to revisit ");

			// A fresh visitor regenerates the SPARQL text, variable maps and flags from the
			// substituted operator.
			opVisitor = OpToSemMatchVisitor.createInstance(gos.getModelID());
			
			try {
				substitutedOp.visit(opVisitor);
			}
			catch(JenaException jex) {
				
				// Substituted values can form a pattern the visitor rejects; that stage then
				// yields no rows instead of failing the query, while any other JenaException
				// propagates.
				if (jex.getCause() instanceof IllegalQueryPatternException) {
					
					log.debug("nextStage: illegal triple pattern. empty iterator.");
					
					OracleSemIterator iter = new OracleSemIterator(null);
					OracleLeanQueryIter oraIter = new OracleLeanQueryIter(ec, iter, null);
					return new QueryIterCommonParent(oraIter, outer, getExecContext()) ;								
					
				}
				throw jex;
				
			}
						
		}
		
		
		sb = new StringBuilder();

		// build the query prefix " c_1$RDFVTYP, c_1other "
                StringBuilder projection = new StringBuilder();
                param = new ArrayList<Object>();
		// Returns the inner select list and fills projection and param as side effects; param
		// starts empty because its order must match the ? placeholders as they appear in the SQL.
		String sqlProject = buildSemMatchQueryPrefix(substitutedOp, opVisitor,  projection, 
														opVisitor.getVarsThatCanBeLiterals(),
														param);

		// if it's OpSlice, it has to be pushed down to the database 
		boolean slicePushdown = substitutedOp instanceof OpSlice;
		
		if (slicePushdown) {
			
			// Outer wrapper that reselects only the projected columns, dropping the helper
			// "$RDFROWNUM" column; it is closed after the rownum bound.
			sb.append("select ").append(projection.toString()).append(" from ( ");
		}
		
		sb.append("select ");

		// Puts a comma right after select, so the statement fails to parse and the error handling
		// below runs.
		if (Parameters.getInstance().injectErr()) {
			sb.append(" , ERR_INJECTED_ON_PURPOSE ");			
		}
		
		// Tags the SQL text with the executor's query ID inside a SQL comment; results are
		// unaffected.
		if (Parameters.getInstance().addQID()) {
			sb.append(" /* ORASEM_QID_").append(ooe.getQID()).append(" */ ");
		}
		
		// The row number is captured only when there is an offset, because only then does the
		// wrapper filter on it.
		if ((substitutedOp instanceof OpSlice) && ((OpSlice)substitutedOp).getStart() > 0) {
			sb.append(" rownum as \"$RDFROWNUM\", ");
		}
		
		sb.append(" inner.* from ( select ");

		// Distinct applies in the innermost select, before rownum is counted, so LIMIT and OFFSET
		// count distinct rows.
		if (opVisitor.hasDistinct()) {
			sb.append(" distinct ");
		}
		
		// A null column keeps the select list non-empty when there are no named variables.
		if (sqlProject.trim().length() == 0) {
			sb.append(" null ");
		}
		else {
			sb.append(sqlProject); 		
		}

		// build the sem_match clause
		// use only opVisitor!
		
		sb.append(" from table(sem_match(' { ").append(opVisitor.getSPARQLString()).append(" } '")
			.append(getSemMatchQuerySuffix(this.gos, opVisitor.getBgpPatternCount()))
			.append(opVisitor.generateOrderByClause())
			.append(" ) inner ");
		
		if (substitutedOp instanceof OpSlice) {

			OpSlice os = (OpSlice)substitutedOp;
			
			if (log.isDebugEnabled()) {
				log.debug("nextStage: len " + os.getLength() + ", start "  + os.getStart());
			}
			
			long queryLimit =  os.getLength();
			
			// A start below zero means the slice has no OFFSET, so it adds nothing to the bound.
			if (os.getStart() >= 0) {
				queryLimit += os.getStart();
			}
			
			// ROWNUM is tested outside the subquery that holds the ORDER BY, so it counts rows
			// after sorting. The bound covers offset plus length: OFFSET 10 LIMIT 5 keeps rows
			// with rownum up to 15; with no LIMIT (length Query.NOLIMIT) there is no bound. The
			// closing parenthesis ends the wrapper opened for slice pushdown.
			if (os.getLength() != Query.NOLIMIT)
				sb.append(" where rownum <= ")
					.append(queryLimit);
			sb.append(" ) ");
			
			// Rows numbered up to start are dropped: with OFFSET 10 the first row kept has rownum
			// 11.
			if (os.getStart() > 0) {
				sb.append(" where \"$RDFROWNUM\" > ")
					.append(os.getStart());
			}
			
		}

		if (log.isInfoEnabled()) {
			if (Parameters.getInstance().isVerboseDebugOn()) {
				log.info("nextStage: op sem_match query= ", sb.toString());			
			}
		}		 

		        				
		// build iterator and execute query
		try {
                    // build the sem iterator with the bind parameters
                    Set varSet = OpVars.patternVars(substitutedOp);
		    semIter = null;

                    try {
					
		        // Runs the SQL with param bound in order; the status exceptions are rethrown so
		        // the outer handlers wrap them.
		        semIter = ooe.buildSemIterator(gos, sb, ooe.getQID(), param);
                
                    }
                    catch (NoEntailmentException ne) {
			throw ne;			
                    }
                    catch (IncompleteStatusException ie) {
			throw ie;			
                    }
                    catch (InvalidStatusException ie) {
			throw ie;			
                    }
                    catch (SQLException sqle) {
					
                        if (log.isDebugEnabled()) { 
                            log.debug("nextStage: sqle error code ", Integer.toString(sqle.getErrorCode()));	
                        }

                        // Code 3111 becomes a JenaException, which the outer JenaException handler
                        // passes on unchanged, so no Jena fallback is tried.
                        if (sqle.getErrorCode() == 3111) {
                            log.debug("nextStage: hit 3111. no need to fall back");
                            throw new JenaException("nextStage: hit ORA-3111", sqle);
                        }
				
                        // Code 1013 is rethrown to the outer handler, which reports it as a query
                        // timeout instead of falling back.
                        if (sqle.getErrorCode() == 1013) {
                            throw sqle;
                        }
				
                        if (log.isDebugEnabled()) {
                            log.debug("nextStage: fall back ", sqle);	
                        }			
                        // Any other SQL error re-evaluates this stage in Jena: a new executor
                        // flagged to use the Jena engine runs the substituted operator with outer
                        // as its only input binding, and its iterator is returned directly.
                        OracleOpExecutor oos = new OracleOpExecutor(getExecContext()); 
                        oos.setUseJenaExecutor(true);
                        return oos.executeOp(substitutedOp, OracleSingleBindingIterator.create(outer));

                    }

                    oLQIter = new OracleLeanQueryIter(ec, semIter, ooe.convertToVarArray(varSet));

                }

                catch (NoEntailmentException ne) {
			

			// The status exceptions end the query wrapped in a JenaException; no fallback is tried
			// for them.
			log.debug("nextStage: hint NoEntailmentException");
			throw new JenaException(ne);
                }
                // handle the incomplete model/index exception
                catch (IncompleteStatusException ie) {
			

			log.debug("nextStage: hint IncompleteStatusException");
			throw new JenaException(ie);
                }

                // handle invalid status exception
                catch (InvalidStatusException ie) {
			

			log.debug("nextStage: hint InvalidStatusException");
			throw new JenaException(ie);
                }
		
                catch (JenaException jet) {
                    throw jet;
                }
                catch (Exception e) {
					
		    if (e instanceof SQLException) { 

			// Code 1013 arrives here from the rethrow in the inner SQLException handler.
			if (((SQLException)e).getErrorCode() == 1013) {
					
			    log.debug("nextStage: SEM_MATCH time out", e);	
			    throw new JenaException ("Query execution Time out");
			}

			// Same message as a user function name rejected by SQL_FUNC_NAME.
			if (((SQLException)e).getErrorCode() == Oracle.ORA_INVALID_ID) {
				
			    log.debug("nextStage: unknown identifier or user defined function");		
			    throw new JenaException("Unknown identifier or user defined function");
			}
		    }
		    
                    log.debug("nextStage: SEM_MATCH exception = ", e);
                    
                    // Any other failure ends the query, as its solutions for this stage are lost.
                    throw new JenaException(e);
                }		
                
		// Each result row is joined with outer, so solutions carry both the outer bindings and the
		// ones found in this stage.
		return new QueryIterCommonParent(oLQIter, outer, getExecContext()) ;

	}
    
    /**
     * Writes the sem_match arguments that follow the SPARQL string and closes the call: a virtual
     * model is named alone with a null rulebase argument, otherwise gos gives the model and
     * rulebase lists. Two null arguments follow, then the options built from the executor's hint
     * for bindVarCntForFilter, and "  ) )" closes sem_match and table.
     */
    private String getSemMatchQuerySuffix(GraphOracleSem gos, int bindVarCntForFilter) {
		StringBuilder sb = new StringBuilder(); 
		
		if (!gos.hasVirtualModel()) {
			sb.append(", sdo_rdf_models(").
			append(gos.getModelNameListForQuery()).
			append(") ");
			sb.append(", ").append(gos.getRulebaseNameListForQuery());
		}
		else {
			sb.append(", sdo_rdf_models('")
			.append(gos.getVMName()).append("')");	
			
			sb.append(", null ");
		}
		
		sb.append(" , null ");
		
		sb.append(", null ")
			.append(gos.getOptionsForQuery(ooe.buildExtraHint(bindVarCntForFilter)))
			.append("  ) )");
		
		// A non-blank AP becomes a where clause on the sem_match rows inside the subquery, ahead
		// of the order by clause and the rownum bound.
		if (ooe.getAP() != null && ooe.getAP().trim().length() > 0) {
			sb.append(" where (").append(ooe.getAP()).append(") ");
			
		}
				
		return sb.toString(); 
		
	}
	    
    
    /**
     * For each named variable, writes its columns into the returned inner select list and the
     * matching aliases into projection, adds any bind values to param, and appends one guide
     * entry. The two-column layout is v$RDFVTYP and v; the five-column layout adds v$RDFLTYP,
     * v$RDFLANG and v$RDFCLOB. The select list, projection and guide follow the same variable
     * order.
     */
    private String buildSemMatchQueryPrefix(Op op, OpToSemMatchVisitor opVisitor, StringBuilder projection, Set varsThatCanBeLiterals, List param) {
		log.debug("buildSemMatchQueryPrefix: start");
		
		ArrayList<String> guideList = new ArrayList<String>();
		   
		boolean twoColumns = false;
		
		StringBuffer sb = new StringBuffer();
		
		Set varSet = OpVars.patternVars(op); 
                Set namedVars = new HashSet();
		// Blank-node variables are left out, so they get no columns and no guide entry.
		for (Iterator iterVS = varSet.iterator(); iterVS.hasNext();) {    
                        Var v = (Var)iterVS.next();
                        if (v.isBlank() || v.isBlankNodeVar()) {
                            // skip temporary nodes generated by filter, etc.
                        }
			else {namedVars.add(v);}
                }

		Object[] vars = namedVars.toArray();
			
		Var v = null;
		String varName = null;
		
		if (log.isDebugEnabled() && vars != null) {
	  		log.debug("buildSemMatchQueryPrefix: size ", Integer.valueOf( vars.length));
		}
		
		for (int i = 0; vars != null && i < vars.length; i++) {
				
	   		v = (Var)vars[i];

	   		varName = v.getVarName(); 
	   		
	   		if (log.isDebugEnabled()) {
		   		log.debug("buildSemMatchQueryPrefix: - get var name ", varName);	   			
	   		}
	   		
	   		// Separators go before every variable but the first, in both the inner list and the
	   		// projection, so neither ends with a comma.
	   		if (i > 0) {
	   			sb.append(",");
	   			projection.append(",");
	   		}
				
	   		Map FuncMap    = opVisitor.getMapForOneArgFunc();
	   		Map AliasMap = opVisitor.getMapForSimpleVar();
                        ExprFunction onearg = null;
	   		
	   		// The visitor's maps are keyed by the variable name with a leading "?".
	   		String key = "?" + varName;
	   		String origVarName = varName;
			
	   		Set varsInTriples = opVisitor.getVarsUsedInTriples();
				
	   		if (FuncMap.containsKey(key)) {
					
	   			log.debug("buildSemMatchQueryPrefix: find var that depends on a function ", key);
	   			onearg = (ExprFunction)FuncMap.get(key);
						
	   			// The function's first argument is the source variable; dropping its first
	   			// character turns "?x" into "x", the prefix of the source columns.
	   			origVarName = onearg.getArg(1).toString().substring(1);
					
	   			if (log.isDebugEnabled()) {
					log.debug("buildSemMatchQueryPrefix: function iri ", onearg.getFunctionIRI());					
					log.debug("buildSemMatchQueryPrefix: org var ", origVarName);
	   			}
				}
	   		else if (AliasMap.containsKey(key)) {
					
	   			// A renamed variable reads the columns of the variable it aliases.
	   			origVarName = (String)AliasMap.get(key);
					
	   		}
	   		else {
				// A variable outside every triple pattern has no sem_match columns, so both of its
				// columns are NULL and it is guided as two-column.
				if (!varsInTriples.contains(key)) {
				    log.debug("buildSemMatchQueryPrefix: var not used in triple");

				    // constant var
				    sb.append(" NULL ")
				        .append(varName)
				        .append("$RDFVTYP, NULL ")
				        .append(varName)
				        .append(" ");

				    setGuideAndOuterSelProj(true, projection, varName, guideList, true);

				    continue;
				}
				else {
				    log.debug("buildSemMatchQueryPrefix: var is used in triple");
				}
			}
			
		    	// A variable used in triples starts as two columns and switches to five when it,
		    	// or the variable it derives from, may bind a literal.
		    	twoColumns = true;
	   		
			if (varsThatCanBeLiterals != null) {
	   			if (varsThatCanBeLiterals.contains(key)
	   			   		||
	   			   varsThatCanBeLiterals.contains("?" + origVarName)) {
						
                                            log.debug("buildSemMatchQueryPrefix: five columns");
	   			    twoColumns = false;
					
	   			}
			}

                        // the CLOB column is skipped when DISTINCT, hints or skip-CLOB are in effect

			String projectLastCLOB;
                        // projectLastCLOB is the CLOB select item for copied source columns, and
                        // clobArgs is the CLOB argument passed to user functions; both become NULL
                        // when the CLOB is skipped.
                        String clobArgs;
			boolean skipClob = false;
                        
                        log.debug("buildSemMatchQueryPrefix: getUseDistinct " +
                            Boolean.toString(ooe.getUseDistinct()) +
                            ", getUseHint " +
                            Boolean.toString(ooe.getUseHint()) +
                            ", getSkipClob " +
                            Boolean.toString(ooe.getSkipClob()) +
                            ", param skip clob " +
                            Boolean.toString(Parameters.getInstance().isSkipClob()));

                        if (ooe.getUseDistinct() 
                               ||
                            ooe.getUseHint()   
                               ||
                            ooe.getSkipClob() 
                               ||
                            Parameters.getInstance().isSkipClob()) {
                            
                                projectLastCLOB = 
                                    "NULL AS " + 
                                    varName + "$RDFCLOB " ;
                               
                                clobArgs = 
                                    " NULL, ";
                                
                                log.debug("buildSemMatchQueryPrefix: skip CLOB column");
                                
                                skipClob = true;
                        }
                        else {
                                projectLastCLOB = 
                                    origVarName + "$RDFCLOB " + varName + "$RDFCLOB ";

                                clobArgs = origVarName + "$RDFCLOB, ";
                        }
						
			if (AliasMap.containsKey(key)) {
				
				log.debug("buildSemMatchQueryPrefix: find var that involves a rename ", varName);			
				// For alias y of x in five-column form: x$RDFVTYP y$RDFVTYP, x$RDFLTYP y$RDFLTYP,
				// x$RDFLANG y$RDFLANG, x$RDFCLOB y$RDFCLOB, x y.
				sb.append(" ").append(origVarName).append("$RDFVTYP ").append(varName).append("$RDFVTYP,");
				
				if (!twoColumns) {
					sb.append(origVarName).append("$RDFLTYP ").append(varName).append("$RDFLTYP,")
						.append(origVarName).append("$RDFLANG ").append(varName).append("$RDFLANG,")
						.append(projectLastCLOB).append(",");
				}

				sb.append(origVarName).append(" ").append(varName);

				setGuideAndOuterSelProj(twoColumns, projection, varName, guideList, skipClob);
							
			}
			else {

			if (FuncMap.containsKey(key)) {
				
				log.debug("buildSemMatchQueryPrefix: find var that depends on a function ", varName);
								
				if (JENA_ADAPTOR_EXT_FUNC_UPPER_LITERAL.equals(onearg.getFunctionIRI()) ||
					JENA_ADAPTOR_EXT_FUNC_LOWER_LITERAL.equals(onearg.getFunctionIRI())) {
					
					sb.append(" ").append(origVarName).append("$RDFVTYP ").append(varName).append("$RDFVTYP,");
					
					if (!twoColumns) {
						sb.append(origVarName).append("$RDFLTYP ").append(varName).append("$RDFLTYP,")
							.append(origVarName).append("$RDFLANG ").append(varName).append("$RDFLANG,") 
							.append(projectLastCLOB).append(",");
 					}

					// Case changes only values whose type starts with 'L': a literal abc becomes
					// ABC under upper-literal, while a URI passes through unchanged.
					sb.append("decode(substr(").append(origVarName).append("$RDFVTYP,1,1),'L', ");

                                        if (JENA_ADAPTOR_EXT_FUNC_UPPER_LITERAL.equals(onearg.getFunctionIRI())) {
                                            sb.append("upper");
                                        }
                                        else if (JENA_ADAPTOR_EXT_FUNC_LOWER_LITERAL.equals(onearg.getFunctionIRI())) {
                                            sb.append("lower");
                                        }
                                        
					sb.append("(").append(GraphOracleSem.stripBNodePrefixNoAlias(origVarName)).append("), ").
					   append(GraphOracleSem.stripBNodePrefixNoAlias(origVarName)).append(") ").
					   append(varName);
					
					setGuideAndOuterSelProj(twoColumns, projection, varName, guideList, skipClob);
					continue;
				}
				else if (JENA_ADAPTOR_EXT_FUNC_BUILD_URI_FOR_ID.equals(onearg.getFunctionIRI())) {

				    log.debug("buildSemMatchQueryPrefix: build uri for ID");
				    // Fixed URI type; the value prefixes the source variable's ID column, so an ID
				    // of 42 yields rdfvid:42.
				    sb.append(" ").append("'URI' ").append(varName).append("$RDFVTYP,")
				      .append("'rdfvid:' || ").append(origVarName).append("$RDFVID ").append(varName);

				    setGuideAndOuterSelProj(true, projection, varName, guideList, skipClob);
				    continue;
				}
				else if (JENA_ADAPTOR_EXT_FUNC_DUMMY.equals(onearg.getFunctionIRI())) {

				    log.debug("buildSemMatchQueryPrefix: dummy");
				    // Fixed URI type and the same constant value on every row, whatever the source
				    // variable holds.
				    sb.append(" ").append("'URI' ").append(varName).append("$RDFVTYP,")
				      .append("'dum:my' ").append(varName).append(" ");

				    setGuideAndOuterSelProj(true, projection, varName, guideList, skipClob);
				    continue;
				}
				else if (JENA_ADAPTOR_EXT_FUNC_LITERAL_STRLEN.equals(onearg.getFunctionIRI())) {				

				    // Five columns typed as an xsd:integer literal with no language or CLOB; a
				    // literal abc gives 3, and a non-literal gives null.
				    sb.append(" ")
				      .append("'LIT' ").append(varName).append("$RDFVTYP,")
				      .append("'").append(XSDDatatype.XSDinteger.getURI()).append("' ").append(varName).append("$RDFLTYP,")
				      .append("NULL ").append(varName).append("$RDFLANG,")
				      .append("NULL ").append(varName).append("$RDFCLOB,");

					sb.append("decode(substr(").append(origVarName).append("$RDFVTYP,1,1),'L', ");
					sb.append("length(").append(origVarName).append("), ");
					sb.append("null")
						.append(") ")
				      .append(" ").append(varName);
					
					setGuideAndOuterSelProj(false, projection, varName, guideList, skipClob);
					continue;

				}
				else if (onearg.getFunctionIRI().startsWith(JENA_ADAPTOR_EXT_FUNC_USER_DEF)) {

				    String userFuncName = onearg.getFunctionIRI().substring(
				                                         JENA_ADAPTOR_EXT_FUNC_USER_DEF.length());				    
				    
				    log.debug("buildSemMatchQueryPrefix: user func name ", userFuncName);

				    // The name is spliced into the SQL text, so any name that does not match the
				    // identifier pattern is refused.
				    if (!SQL_FUNC_NAME.matcher(userFuncName).matches()) {
				        throw new JenaException("Unknown identifier or user defined function");
				    }

				    int extra = 0;

				    String valExtraArg = null;

				    // An optional second argument is cast to a string node value and bound as a ?
				    // parameter.
				    if (onearg.numArgs() == 2) {
				        extra = 1;
				        valExtraArg = ((NodeValueString)onearg.getArg(2)).getString();
				    }

                                    // Five SQL calls fill the five columns, and each takes the
                                    // source's type, literal type, language, CLOB and value. For
                                    // myfn with extra value abc this gives myfn_vt(x$RDFVTYP,
                                    // x$RDFLTYP, x$RDFLANG, x$RDFCLOB, x,?) v$RDFVTYP and so on,
                                    // so param gets abc five times, in placeholder order.
                                    sb.append(" ")
                                        .append(userFuncName)
                                        .append("_vt(")
                                        .append(origVarName).append("$RDFVTYP, ")
                                        .append(origVarName).append("$RDFLTYP, ")
                                        .append(origVarName).append("$RDFLANG, ")
                                        .append(clobArgs)
                                        .append(origVarName);

                                    if (extra != 0) {
                                        sb.append(",?");
                                        param.add(valExtraArg);
                                    }
                                    
                                    sb.append(") ")
                                        .append(varName).append("$RDFVTYP");

				    sb.append(", ")
                                        .append(userFuncName)
                                        .append("_lt(")
                                        .append(origVarName).append("$RDFVTYP, ")
                                        .append(origVarName).append("$RDFLTYP, ")
                                        .append(origVarName).append("$RDFLANG, ")
                                        .append(clobArgs)
                                        .append(origVarName);

                                    if (extra != 0) {
                                        sb.append(",?");
                                        param.add(valExtraArg);
                                    }
				    
                                    sb.append(") ")
                                        .append(varName).append("$RDFLTYP");

				    sb.append(", ")
                                        .append(userFuncName)
                                        .append("_la(")
                                        .append(origVarName).append("$RDFVTYP, ")
                                        .append(origVarName).append("$RDFLTYP, ")
                                        .append(origVarName).append("$RDFLANG, ")
                                        .append(clobArgs) 
                                        .append(origVarName);
                                    
                                    if (extra != 0) {
                                        sb.append(",?");
                                        param.add(valExtraArg);
                                    }

                                    sb.append(") ")
                                        .append(varName).append("$RDFLANG");

                                    sb.append(", ")
                                        .append(userFuncName)
                                        .append("_cl(")
                                        .append(origVarName).append("$RDFVTYP, ")
                                        .append(origVarName).append("$RDFLTYP, ")
                                        .append(origVarName).append("$RDFLANG, ")
                                        .append(clobArgs)
                                        .append(origVarName);
                                    
                                    if (extra != 0) {
                                        sb.append(",?");
                                        param.add(valExtraArg);
                                    }

                                    sb.append(") ")
                                        .append(varName).append("$RDFCLOB");

                                    sb.append(", ")
                                        .append(userFuncName)
                                        .append("(")
                                        .append(origVarName).append("$RDFVTYP, ")
                                        .append(origVarName).append("$RDFLTYP, ")
                                        .append(origVarName).append("$RDFLANG, ")
                                        .append(clobArgs) 
                                        .append(origVarName);

                                    if (extra != 0) {
                                        sb.append(",?");
                                        param.add(valExtraArg);
                                    }

                                    sb.append(") ")
                                        .append(varName).append(" ");

                                    setGuideAndOuterSelProj(false, projection, varName, guideList, skipClob);
                                    continue;
				    
				}
		   			
			}

				// plain variables and unrecognized functions
				if (twoColumns) {
					// Two-column form reads this variable's own sem_match columns, without
					// renaming.
					sb.append(" ").append(varName).append("$RDFVTYP,").append(GraphOracleSem.stripBNodePrefix(varName)).append(" ");
					
					setGuideAndOuterSelProj(twoColumns, projection, varName, guideList, skipClob);
				}
				else {
					sb.append(" ").append(varName).append("$RDFVTYP,").append(varName).append("$RDFLTYP,").append(varName).append("$RDFLANG, ");
										
					// A skipped CLOB still occupies its slot as NULL, so the five-column layout
					// keeps its width.
					if (skipClob) {
						sb.append("NULL ").append(varName).append("$RDFCLOB,");
					}
					else {
						sb.append(varName).append("$RDFCLOB,");
					}
					
					sb.append(GraphOracleSem.stripBNodePrefix(varName)).append(" ");
				
					setGuideAndOuterSelProj(twoColumns, projection, varName, guideList, skipClob) ;

				}
			}

		}
		
		// Stored on the shared executor, so it describes only the query of the latest stage; its
		// entries follow the select list order.
		ooe.setGuide(guideList);
						
		return sb.toString();
			
	}
    
    
    /**
     * Appends the outer names for one variable and its guide entry; the two-column form ignores
     * skipClob, and the five-column form selects NULL AS v$RDFCLOB when skipClob is set.
     */
    private void setGuideAndOuterSelProj(boolean twoColumns, StringBuilder projection, String varName, List<String> guideList, boolean skipClob) {
		
		if (twoColumns) {
			projection.append(" "). append(varName)
					.append("$RDFVTYP,").append(varName).append(" ");
			
	    		guideList.add(OracleSemQueryPlan.CONST_TWO_COL);
		}
		else {

                        if (skipClob) {
                            projection.append(" "). append(varName).append("$RDFVTYP,")
                            .append(varName).append("$RDFLTYP,")
                            .append(varName).append("$RDFLANG, NULL AS ")
                            .append(varName).append("$RDFCLOB,")
                            .append(varName).append(" ");                            
                        }
                        else {
                            projection.append(" "). append(varName).append("$RDFVTYP,")
                            .append(varName).append("$RDFLTYP,")
                            .append(varName).append("$RDFLANG,")
                            .append(varName).append("$RDFCLOB,")
                            .append(varName).append(" ");
                        }

			guideList.add(OracleSemQueryPlan.CONST_FIVE_COL);
		}
		
    }
    
}
