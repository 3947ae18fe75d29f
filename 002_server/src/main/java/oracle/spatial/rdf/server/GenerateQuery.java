/*
 * Builds Oracle SQL text from a parsed SPARQL pattern by filling four clause lists (WITH, SELECT,
 * FROM, WHERE) and joining them at the end. buildJoin_LINK walks the parse tree: it adds one
 * aliased link-table entry per triple, turns constants and repeated variables into equality
 * conditions, and records each variable's column in ctx.varMap. buildJoin_VALUE must run after it,
 * since it reads those mappings to join a value-table row per variable and project that row's
 * columns. buildSQLQuery concatenates the lists; its hinted form first moves the value-table joins
 * out of the lists into an outer query around an inline view named inner. resolveModels and
 * selectCMP produce source subqueries over per-model and rulebase tables.
 */
package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class GenerateQuery {
    /**
     * Clause fragments in the order they were added; the build methods join them with ", " or "
     * AND ". The hinted build removes entries from fromVec and whereVec.
     */
    Vector withVec;
    Vector selectVec;
    Vector fromVec;
    Vector whereVec;
    /**
     * Set by the constructor when the options string contains the substring LOG=5; it gates every
     * log call.
     */
    boolean m_bLog = false;

    private void log(String a) {
        System.out.print("\n");
        System.out.print(a);
    }

    private void log(String a, String b) {
        System.out.print("\n");
        System.out.print(a);
        System.out.print(b);
    }

    public static final String MDSYS_RDFVTAB_N_SPACE = "MDSYS.RDF_VALUE$ ";
    Map withAliasToSqlMap;
    public static final int USE_WITH_HEURISTIC_THRESHOLD = 3;
    /**
     * When true, both build methods emit SELECT DISTINCT before the select list.
     */
    protected boolean distinct;

    /**
     * When set and the pattern has no variables, buildJoin_VALUE projects COUNT(*) instead of
     * null.
     */
    private boolean m_bMagicSet = false;
    TranslateEngine m_te = null;

    /**
     * te may be null; then logging stays off, hint options are never read and getTopLevelHint
     * falls back to its default.
     */
    GenerateQuery(boolean bMagicSet, TranslateEngine te) {
        m_te = te;
        if (m_te != null)
            m_bLog = m_te.getOptions().indexOf("LOG=5") >= 0;
        withVec = new Vector();
        selectVec = new Vector();
        fromVec = new Vector();
        whereVec = new Vector();
        withAliasToSqlMap = new HashMap();
        distinct = false;
        m_bMagicSet = bMagicSet;
    }

    GenerateQuery() {
        this(false, null);
    }

    /**
     * Recurses through non-triple nodes child by child, so triple aliases are numbered in tree
     * order across the whole pattern.
     */
    public void buildJoin_LINK(SQLGenContext ctx, SimpleNode n) {
        switch (n.id) {
        case sparqlParseTreeConstants.JJTTRIPLE: // triple node
            // Post-increment: with nTriples at 0 this triple becomes t0 and the counter moves to
            // 1, so aliases stay unique within one context.
            String thisAlias = "t" + ctx.nTriples++;
            // Column compared for child 0, 1 and 2 of the triple; the object position joins on
            // CANON_END_NODE_ID.
            String strCol[] =
                { "START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID" };

            // subject, predicate and object of the triple
            for (int j = 0; j < 3; j++) {
                ASTTripleAtom tripleAtom =
                    (ASTTripleAtom)n.jjtGetChild(j);
                String existingMapping;
                String mappedColumn;
                switch (tripleAtom.type) {
                case 0: // variable
                    // The first occurrence of a variable binds it to this column; later
                    // occurrences become join conditions. Example: ?x as subject of t0, then as
                    // object of t1, yields t1.CANON_END_NODE_ID = t0.START_NODE_ID.
                    existingMapping =
                            ctx.varMap.getMappingByName(tripleAtom.name);
                    if (existingMapping != null)
                        whereVec.add(thisAlias + "." + strCol[j] + " = " +
                                     existingMapping);
                    else {
                        mappedColumn = thisAlias + "." + strCol[j];
                        // Two mappings are kept: the join column, and an exact column that
                        // buildJoin_VALUE uses for variables flagged maybe-literal.
                        ctx.varMap.addMapping(tripleAtom.name, mappedColumn);
                        // The exact mapping of the object points to END_NODE_ID,
                        // not to the canonical column
                        if (j == 2)
                            ctx.varMap.addExactMapping(tripleAtom.name,
                                                       thisAlias + ".END_NODE_ID");
                        else
                            ctx.varMap.addExactMapping(tripleAtom.name,
                                                       mappedColumn);
                    }
                    break;
                case 1: // URI
                    {
                        // The URI's constant is taken from ctx.URImap by name and pasted as-is
                        // into the condition text.
                        String uriConstant =
                                ctx.URImap.get(tripleAtom.name);
                        whereVec.add(thisAlias + "." + strCol[j] + " = " +
                                     uriConstant);
                    }
                    break;

                case 2: // literals
                case 3:
                case 4:
                case 5:
                case 6:
                    {
                        // Literals are looked up by the atom node itself rather than by its name.
                        String litId =
                                ctx.litMap.get(tripleAtom);
                        whereVec.add(thisAlias + "." + strCol[j] + " = " +
                                     litId);
                    }
                    break;
                // Any other atom type adds no condition and no mapping.
                default:
                    break;
                }
            }
            // The FROM entry is added only after all three children are handled, using the
            // context's source table name.
            fromVec.add(ctx.srcTabName + " " + thisAlias);
            break;
        default:
            for (int jj = 0; jj < n.jjtGetNumChildren(); jj++) {
                buildJoin_LINK(ctx, (SimpleNode)n.jjtGetChild(jj));
            }
        }
    }

    /**
     * Every variable takes a fixed run of slots: two (name, type), or five when maybe-literal
     * (adding long value, literal type, language). allCnt is the running slot position and selCnt
     * the next index into selCols, which must be ascending; a slot is projected only when it
     * equals selCols[selCnt], otherwise null keeps the column positions. Example: selCols {0,3},
     * two plain variables: slot 0 is v0.VALUE_NAME, slots 1 and 2 are null, slot 3 is v1's type
     * CASE. A null selCols projects everything.
     */
    public void buildJoin_VALUE(SQLGenContext ctx, int[] selCols) {
        String thisAlias, mappedColumn, name;
        // Joins the value table for every mapped variable and projects
        // its user friendly columns
        if (ctx.varMap.size() == 0) {
            // A graph pattern without variables must still project something
            if (m_bMagicSet)
                selectVec.add("COUNT(*)");
            else
                selectVec.add("null");
        } else {
            int selCnt = 0;
            int allCnt = 0;
            for (int vmi = 0; vmi < ctx.varMap.size(); vmi++) {
                int addedCnt = 0;

                // Value-table aliases follow the variable index, v0, v1 and so on, separate from
                // the triple aliases t0, t1.
                thisAlias = "v" + vmi;
                // A maybe-literal variable joins on the exact column recorded in buildJoin_LINK
                // (END_NODE_ID for an object) rather than on its join column.
                if (ctx.varMap.getMaybeLiteralByIndex(vmi)) {
                    mappedColumn =
                            ctx.varMap.getExactMappingByIndex(vmi);
                } else {
                    mappedColumn = ctx.varMap.getMappingByIndex(vmi);
                }

                // Each projected column is aliased with the quoted variable name plus a suffix, so
                // the caller can find it by name.
                if (selCols == null ||
                    (selCnt < selCols.length && allCnt == selCols[selCnt])) {
                    // If maybeLiteral, all 5 cols are present
                    // even though the query may not need all of the information
                                        
                    selectVec.add(thisAlias + ".VALUE_NAME" +
                              " \"" + ctx.varMap.getNameByIndex(vmi) + "\"");
                    addedCnt++;
                    selCnt++;
                } else {
                    selectVec.add("null");
                }
                allCnt++;
                if (selCols == null ||
                    (selCnt < selCols.length && allCnt == selCols[selCnt])) {
                    name =
                            ctx.varMap.getNameByIndex(vmi) + "$RDFVTYP";
                    String valueType =
                            thisAlias + ".VALUE_TYPE";
                    // Maps the stored type code to URI for 'UR', BLN for 'BN' and LIT for anything
                    // else, aliased name$RDFVTYP.
                    selectVec.add(
                                                              "CASE WHEN " + valueType + " = 'UR' THEN" +
                                                              " '" + "URI" + "'\n"+
                                                              " WHEN " + valueType + " = 'BN' THEN" +
                                                              " '" + "BLN" + "'\n"+
                                                              " ELSE '" +
                                                              "LIT" + "'\n" +
                                                              "END" + 
                                                              "\"" + name + "\"");
                    addedCnt++;
                    selCnt++;
                } else {
                    selectVec.add("null");
                }
                allCnt++;
                // Only maybe-literal variables take these three slots, so selCols positions depend
                // on each variable's flag.
                if (ctx.varMap.getMaybeLiteralByIndex(vmi)) {
                    if (selCols == null ||
                        (selCnt < selCols.length &&
                         allCnt == selCols[selCnt])) {
                        name =
                                ctx.varMap.getNameByIndex(vmi) + "$RDFCLOB";
                        selectVec.add(thisAlias + ".LONG_VALUE " + "\"" +
                                      name + "\"");
                        addedCnt++;
                        selCnt++;
                    } else {
                        selectVec.add("null");
                    }
                    allCnt++;

                    if (selCols == null ||
                        (selCnt < selCols.length &&
                         allCnt == selCols[selCnt])) {
                        name =
                                ctx.varMap.getNameByIndex(vmi) + "$RDFLTYP";
                        selectVec.add(thisAlias +
                                      ".LITERAL_TYPE " +
                                      " \"" + name + "\"");
                        addedCnt++;
                        selCnt++;
                    } else {
                        selectVec.add("null");
                    }
                    allCnt++;

                    if (selCols == null ||
                        (selCnt < selCols.length &&
                         allCnt == selCols[selCnt])) {
                        name =
                                ctx.varMap.getNameByIndex(vmi) + "$RDFLANG";
                        selectVec.add(thisAlias +
                                      ".LANGUAGE_TYPE " + "\"" +
                                      name + "\"");
                        addedCnt++;
                        selCnt++;
                    } else {
                        selectVec.add("null");
                    }
                    allCnt++;
                }
                // The value table is joined only when at least one of this variable's slots was
                // projected; a variable whose slots are all null adds no join.
                if (addedCnt>0) {
                    fromVec.add(MDSYS_RDFVTAB_N_SPACE +
                                thisAlias);
                    whereVec.add(thisAlias + ".VALUE_ID = " + mappedColumn);
                }
            }
        }
    }

    /**
     * Reads HINT1=(...) from the options and returns its content wrapped as "( content )". The
     * padding spaces let translateTopLevelHint match the first and last keyword with its
     * space-bounded search. Example: HINT1=(ORDERED USE_NL) gives "( ORDERED USE_NL )". With no
     * closing parenthesis the result stays " ", which matches no keyword.
     */
    private String getTopLevelHint() {
        String szHint1 = " ";
        String szOptions = " ";
        if (m_te != null)
            szOptions = m_te.getOptions();
                
        int n = 0;
        if ((n = szOptions.indexOf("HINT1=(")) >= 0) {
            n += "HINT1=(".length();
            int m = szOptions.indexOf(")", n);
            if (m >= 0) {
                szHint1 = "( " + szOptions.substring(n, m) + " )";
            }
            if (m_bLog)
                log("HINT1: ", szHint1);
        } else {
            // Applied when HINT1 is absent, including when m_te is null.
            szHint1 = "( NO_MERGE LEADING USE_NL )";
            if (m_bLog)
                log("HINT1 (default): ", szHint1);
        }
        return szHint1;
    }

    /**
     * Returns a single space here, which buildSQLQuery(true) places right after the inner SELECT.
     */
    private String getSecondLevelHint() {
        String szHint2 = " ";
        if (m_te == null)
            return szHint2;
        String szOptions = m_te.getOptions(); 
        int n = 0;
        if ((n = szOptions.indexOf("HINT2=")) >= 0) {
        }
        return szHint2;
    }
    
    /**
     * Copies each recognised keyword into an optimizer hint comment. NO_MERGE and LEADING refer to
     * the inline view by its alias inner, and LEADING and USE_NL list the value-table aliases.
     * Example: fromVec {"MDSYS.RDF_VALUE$ v0", "MDSYS.RDF_VALUE$ v1"} with LEADING gives "
     * LEADING(inner v0 v1 ) ".
     */
    private String translateTopLevelHint(String szHint1, Vector fromVec) {
        StringBuffer szhints = new StringBuffer("/*+ ");
        
        if (szHint1.indexOf(" ORDERED ") >= 0) {
            szhints.append(" ORDERED ");
        } 
        if (szHint1.indexOf(" RESULT_CACHE ") >= 0) {
            szhints.append(" RESULT_CACHE ");
        } 
        if (szHint1.indexOf(" NO_REWRITE ") >= 0) {
            szhints.append(" NO_REWRITE ");
        } 
        if (szHint1.indexOf(" NO_QUERY_TRANSFORMATION ") >= 0) {
            szhints.append(" NO_QUERY_TRANSFORMATION ");
        } 

        if (szHint1.indexOf(" NO_MERGE ") >= 0) {
            szhints.append(" NO_MERGE(inner) ");
        } 

        if (szHint1.indexOf(" LEADING ") >= 0 || 
            szHint1.indexOf(" USE_NL ") >= 0) {  
            StringBuffer arrAlias = new StringBuffer();
            for (int ifr = 0; ifr < fromVec.size(); ifr ++) {
                // Strips the value-table prefix by its length, so every entry passed in must begin
                // with MDSYS_RDFVTAB_N_SPACE; the fromVecHint list built by buildSQLQuery(true)
                // does.
                arrAlias.append(((String) fromVec.elementAt(ifr)).trim().substring(MDSYS_RDFVTAB_N_SPACE.length()).
                                trim()).append(" ");        
            }
            if (szHint1.indexOf(" LEADING ") >= 0) {
                szhints.append( " LEADING(inner ").append(arrAlias.toString()).append(") ");};
            if (szHint1.indexOf(" USE_NL ") >= 0) {
                szhints.append( " USE_NL(").append(arrAlias.toString()).append(") ");};                
        } 
        
        szhints.append(" */ ");
        return szhints.toString();
    } 
    
    /**
     * Joins the lists without changing them. WHERE 1=1 keeps the statement valid when there are no
     * conditions, and FROM is emitted even if fromVec is empty.
     */
    public String buildSQLQuery() {
        StringBuffer sb = new StringBuffer();
        if (withVec.size() > 0)
            sb.append("WITH ").append(concatVec(withVec, ", ")).append("\n");
        if (distinct)
            sb.append("SELECT ").append("DISTINCT ").append(concatVec(selectVec, ", ")).append("\n");
        else
            sb.append("SELECT ").append(concatVec(selectVec, ", ")).append("\n");
        sb.append("FROM ").append(concatVec(fromVec, ", ")).append("\n");
        if (whereVec.size() > 0)
            sb.append("WHERE ").append(concatVec(whereVec, " AND ")).append("\n");
        else
            sb.append("WHERE 1=1 ").append("\n");
        
        if (m_bLog)
            log("Final query (no opt) => : ", sb.toString());
        return sb.toString();
    }

    /**
     * Falls back to the plain query when bHint is false, when the options contain NOHINT or
     * NOHINT=T, or when FROM holds no value-table entry. Otherwise the link-table joins and
     * filters become an inline view named inner, and the value tables are joined to it in the
     * outer query.
     */
    public String buildSQLQuery(boolean bHint) {
        StringBuffer sb = new StringBuffer();
        Vector fromVecHint = null;
        Vector selectVecHint = null;
        Vector whereVecHint = null;
        
        if (!bHint) {
            return buildSQLQuery();
        }
        
        String szTemp;
        if (m_te != null) {
            szTemp = m_te.getOptions();
            if (m_bLog) log("buildSQLQuery: options = ", szTemp);
            // The added trailing space lets "NOHINT " match when that word ends the options
            // string.
            szTemp += " ";
            if (szTemp.indexOf("NOHINT ") >= 0 || szTemp.indexOf("NOHINT=T ") >= 0) { 
                return buildSQLQuery();
            }
        }
        
        boolean bIsolate = false;
        if (fromVec != null && fromVec.size() > 0) {
            // ifr advances only when nothing was removed, because remove shifts the next entry
            // into the same index.
            for (int ifr = 0; ifr < fromVec.size(); ) {
                szTemp = (String) fromVec.elementAt(ifr);
                if (m_bLog) log("Analyze from clause: ", szTemp);
                if (szTemp.trim().startsWith(MDSYS_RDFVTAB_N_SPACE)) {
                    bIsolate = true;  
                    if (fromVecHint == null) {
                        selectVecHint = new Vector();
                        fromVecHint = new Vector();
                        whereVecHint = new Vector();
                    }
                    if (m_bLog) log("Analyze from clause: move it out");
                    fromVecHint.add(fromVec.elementAt(ifr));
                    fromVec.remove(ifr);
                    
                    szTemp = szTemp.trim().substring(MDSYS_RDFVTAB_N_SPACE.length()).trim();
                    if (m_bLog) log("Analyze from clause: alias ", szTemp);
                    // Moves every condition that starts with this value alias. Its right-hand
                    // column is projected by the inner view under an alias with dots replaced by
                    // underscores. Example: v0.VALUE_ID = t0.START_NODE_ID becomes inner select
                    // t0.START_NODE_ID t0_START_NODE_ID and outer condition v0.VALUE_ID =
                    // inner.t0_START_NODE_ID.
                    for (int iw = 0; iw < whereVec.size(); ) {
                        String szCond = (String) whereVec.elementAt(iw);
                        if (m_bLog) log("Cross check where clause: cond ", szCond);
                        if (szCond.trim().startsWith(szTemp + ".")) {
                            int nIndexEqual = szCond.indexOf("=");
                            String szCol = szCond.substring(nIndexEqual + 1).trim();
                            String szColAlias = szCol.replace(".", "_");
                            whereVec.remove(iw);
                            String szSelElem = szCol + " " + szColAlias;
                            
                            // Two value joins on the same column share one inner projection
                            // instead of duplicating the alias.
                            if (!selectVecHint.contains(szSelElem))
                                selectVecHint.add(szSelElem);
                            
                            String szWhereElem = szCond.substring(0, nIndexEqual) + "= inner." + szColAlias;
                            whereVecHint.add(szWhereElem);
                            if (m_bLog) {
                                log("Cross check where clause: triple column    ", szCol);
                                log("Cross check where clause: triple col alias ", szColAlias);
                                log("Cross check where clause: szSelElem        ", szSelElem);
                                log("Cross check where clause: szWhereElem      ", szWhereElem);
                            }
                        } else iw ++;
                    }
                } else {
                    ifr ++;
                }
            }
        } 

        // Nothing was moved on this path, so the plain query sees the lists unchanged.
        if (bIsolate == false) {
            if (m_bLog) log("Analyze from clause: end result no value$ part to isolate out");
            return buildSQLQuery();
        }
        
        // Output shape: WITH list, then outer SELECT with hints and the original select list, FROM
        // ( inner SELECT FROM link tables WHERE remaining conditions ) inner, then the value
        // tables WHERE the moved conditions.
        if (withVec.size() > 0)
            sb.append("WITH ").append(concatVec(withVec, ", ")).append("\n");
        if (distinct)
            sb.append("SELECT ").append(translateTopLevelHint(getTopLevelHint(), fromVecHint)).append("DISTINCT ").append(concatVec(selectVec, ", ")).append("\nFROM (");
        else
            sb.append("SELECT ").append(translateTopLevelHint(getTopLevelHint(), fromVecHint)).append(concatVec(selectVec, ", ")).append("\nFROM (");
        // After the loop above, fromVec and whereVec hold only the inner query's parts, so a later
        // build from this object would not contain the value-table joins.
        sb.append("SELECT ").append(getSecondLevelHint()).append(concatVec(selectVecHint, ", "));
        sb.append(" FROM ").append(concatVec(fromVec, ", ")).append("\n");
         
        if (whereVec.size() > 0)
            sb.append("WHERE ").append(concatVec(whereVec, " AND "));
        else
            sb.append("WHERE 1=1 ");
        
        sb.append(") inner, ").append(concatVec(fromVecHint, ", ")).append(" WHERE ").append(concatVec(whereVecHint, " AND ")).append("\n");
               
        if (m_bLog)
            log("Final query : ", sb.toString());
                
        return sb.toString();
    }
    
    
    /**
     * Puts the delimiter only between elements: {"a","b"} with " AND " gives "a AND b", and an
     * empty list gives "". Every element must be a String.
     */
    public static String concatVec(Vector v, String delim) {
        String result = "";


        for (int i = 0; i < v.size(); i++) {
            if (i > 0)
                result += delim;
            result += (String)v.elementAt(i);
        }
        return result;
    }

    /**
     * Builds a subquery over the model tables (RDFM_ prefix) and the rulebase table (RDFI_
     * prefix). One model alone is a bare SELECT. Several models, or a rulebase with a truthType
     * other than VALID, are grouped on the three ID columns keeping MIN(END_NODE_ID), one row per
     * group. Otherwise several sources are wrapped in SELECT * FROM ( ... UNION ALL ... ).
     * truthType must be non-null whenever rulebase is given.
     */
    public String resolveModels(String[] models, String rulebase,
                                String truthType) {
        StringBuffer sb = new StringBuffer();


        boolean surroundWithinline = false;
        boolean useGrouping = false;
        boolean useInvalid = false;
        boolean useMinus = false;



        int size = 0;
        if (models != null)
            size = models.length;

        if (rulebase != null)
            size++;

        /* If size > 1, the query may be wrapped */

        if (size > 1)
            surroundWithinline = true;

        /* If multiple models are included, we'll include GROUP BY
           over the models */

        if (models != null && models.length > 1)
            useGrouping = true;

        /* If the rulebase is included with a truth type other than VALID,
           we'll include a GROUP BY over the models */

        if (rulebase != null && !truthType.equals("VALID"))
            useInvalid = true;

        // Without any grouping the branches are wrapped in a plain select
        if ((!useInvalid && !useGrouping))
            useMinus = true;

        /* If ALLOW_DUP=T, override for a simple UNION ALL query */
        if (m_te != null) {
            // ALLOW_DUP=T disables both groupings, so duplicate rows from different sources are
            // kept.
            String szOptions = m_te.getOptions();
            if (szOptions != null && szOptions.indexOf("ALLOW_DUP=T") >= 0) {
                useMinus = true;
                useGrouping = false;
                useInvalid = false;
                if (m_bLog) {
                    log("ALLOW_DUP=T");
                }
            }
        }

        // Only the ungrouped multi-source case gets this wrapper; the grouped cases are already
        // wrapped by the GROUP BY select.
        if (surroundWithinline && useMinus) {        
            sb.append("\nSELECT /*+ INLINE */ * FROM (");
        }

        if (useGrouping || useInvalid) {
            sb.append("\nSELECT /*+ INLINE */ START_NODE_ID, " +
                      "P_VALUE_ID, CANON_END_NODE_ID," +
                      " MIN(END_NODE_ID) END_NODE_ID FROM (");
        }



        if (models != null) {
            for (int i = 0; i < models.length; i++) {
                if (i > 0)
                    sb.append("\nUNION ALL");

                sb.append("\nSELECT /*+ INLINE */ START_NODE_ID," +
                          " P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID" +
                          " FROM " + quotedTableName("RDFM_", models[i]));
            }

            // When useInvalid is also set, this close is skipped and the single close after the
            // rulebase branch groups models and rulebase together.
            if (useGrouping && !useInvalid) /* grouping */
                sb.append("\n) GROUP BY START_NODE_ID," +
                          " P_VALUE_ID, CANON_END_NODE_ID");

        }

        if (rulebase != null) {

            // UNION ALL is added only when a model branch came before it.
            if (models != null && models.length > 0)
                sb.append("\nUNION ALL");

            sb.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID," +
                      " CANON_END_NODE_ID, END_NODE_ID" +
                      " FROM " + quotedTableName("RDFI_", rulebase));
        }

        if (useInvalid) /* grouping */
            sb.append("\n) GROUP BY START_NODE_ID," +
                      " P_VALUE_ID, CANON_END_NODE_ID");

        if (surroundWithinline && useMinus) {
            sb.append("\n)");
        }

        return sb.toString();
    }

    /**
     * An empty array gives a query that returns no rows, because 0 = 1 never holds. Otherwise the
     * result is value IDs whose name matches the pattern and that appear as subject, predicate or
     * object in any given model. The LIKE test, with the underscore escaped by a backslash, limits
     * the rows before REGEXP_LIKE checks that only digits follow.
     */
    public static String selectCMP(String[] models) {

        String szList =
                "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE 0 = 1";

        int modelCnt = models.length;        
        if (modelCnt > 0) {
            // container membership properties used in the given models
            szList =
                    "SELECT v.VALUE_ID FROM MDSYS.RDF_VALUE$ v\n" +
                    " WHERE v.VALUE_NAME LIKE 'http://www.w3.org/1999/02/22-rdf-syntax-ns#\\_%' ESCAPE '\\'\n" +
                    " AND REGEXP_LIKE(v.VALUE_NAME, '^http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]+$')\n" +
                    "INTERSECT\n" +
                    "(\n";

            String tableName;
            for (int i = 0; i < modelCnt; i++) {
                tableName = quotedTableName("RDFM_", models[i]);
                if (i > 0)
                    szList += "UNION ALL\n";
                szList +=
                        "SELECT start_node_id FROM " + tableName + "\n" +
                        "UNION ALL\n" +
                        "SELECT p_value_id FROM " + tableName + "\n" +
                        "UNION ALL\n" +
                        "SELECT end_node_id FROM " + tableName + "\n";
            }
            szList += ")";
        }
        return szList + "\n";
    }

    /**
     * Upper-cases the name and rejects any containing a double quote or NUL character before
     * quoting it. Example: prefix RDFM_ and name family give "MDSYS"."RDFM_FAMILY".
     */
    private static String quotedTableName(String prefix, String name) {
        String upper = name.toUpperCase();
        if (upper.indexOf('"') >= 0 || upper.indexOf('\0') >= 0)
            throw new IllegalArgumentException("Invalid name: " + name);
        return "\"MDSYS\".\"" + prefix + upper + "\"";
    }

    /**
     * Adds "alias AS (\nsql)\n" to the WITH list and records the parenthesised body under the
     * alias. Calling it twice with one alias replaces the map entry but adds a second WITH entry.
     */
    public void addWithMap(String alias, String sql) {
        StringBuffer body = new StringBuffer();
        body.append(" (\n").append(sql).append(")\n");
        withAliasToSqlMap.put(alias, body.toString());

        StringBuffer sb = new StringBuffer();
        sb.append(alias).append(" AS ").append(body.toString());
        addWith(sb.toString());
    }

    private void addWith(String sql) {
        withVec.add(sql);
    }

    /**
     * The add methods append in call order, and the build methods keep that order in the SQL text.
     */
    public void addSelect(String s) {
        selectVec.add(s);
    }

    public void addFrom(String s) {
        fromVec.add(s);
    }

    public void addWhere(String s) {
        whereVec.add(s);
    }
}
