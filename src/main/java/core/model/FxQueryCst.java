/*
 * Operator and combinator codes stored in FxTerm.type, plus the sort direction values used with
 * FxQuery.orderBy.
 */
package core.model;

/**
 * Query term types and sort directions
 */
public interface FxQueryCst {

    String AND = "AND";
    String OR = "OR";
    String NE = "NE";
    String EQ = "EQ";
    String LE = "LE";
    String LT = "LT";
    String GE = "GE";
    String GT = "GT";
    String IN = "IN";
    String LIKE = "LIKE";
    String BETWEEN = "BETWEEN";
    String ASC = "ASC";
    String DESC = "DESC";
}
