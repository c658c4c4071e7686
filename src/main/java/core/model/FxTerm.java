/*
 * Node of a filter tree: a leaf holds an operator code, a column and its values, while a branch
 * holds child terms joined by its AND or OR type. Each builder method creates a leaf, adds it
 * under this node and returns this node. Chained calls therefore produce siblings rather than
 * nesting. Deeper trees are built by passing a separately built FxTerm to addTerm.
 */
package core.model;

import java.util.ArrayList;
import java.util.List;

public class FxTerm {
    protected String column;
    /**
     * Defaults to AND, so a fresh node combines its children with AND.
     */
    protected String type = FxQueryCst.AND;
    protected List<FxTerm> subTerms = new ArrayList<FxTerm>();
    /**
     * Operands for the operator: one for the comparisons and LIKE, any number for IN and BETWEEN.
     */
    protected List<Object> value = new ArrayList<Object>();

    public FxTerm() {
    }

    /**
     * Sets type directly, so a leaf's type is an operator code such as EQ rather than AND or OR.
     */
    public FxTerm(String type, String column) {
        this();
        this.type = type;
        setColumn(column);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        // safeWrap returns its argument as is, so the column name is stored unchanged.
        this.column = safeWrap(column);
    }

    public List<FxTerm> getSubTerms() {
        return subTerms;
    }

    public void setSubTerms(List<FxTerm> subTerms) {
        this.subTerms = subTerms;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }

    public FxTerm eq(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.EQ, columnName);
        subTerm.value.add(value);
        subTerms.add(subTerm);
        return this;
    }

    public FxTerm ne(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.NE, columnName);
        subTerm.value.add(value);
        subTerms.add(subTerm);
        return this;
    }

    public FxTerm le(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.LE, columnName);
        subTerm.value.add(value);
        subTerms.add(subTerm);
        return this;
    }

    public FxTerm lt(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.LT, columnName);
        subTerm.value.add(value);
        subTerms.add(subTerm);
        return this;
    }

    public FxTerm ge(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.GE, columnName);
        subTerm.value.add(value);
        subTerms.add(subTerm);
        return this;
    }

    public FxTerm gt(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.GT, columnName);
        subTerm.value.add(value);
        subTerms.add(subTerm);
        return this;
    }

    /**
     * A call with no varargs yields an IN leaf with no values.
     */
    public FxTerm in(String columnName, Object... value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.IN, columnName);
        for (int i = 0; i < value.length; i++) {
            subTerm.value.add(value[i]);
        }
        subTerms.add(subTerm);
        return this;
    }

    public FxTerm like(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.LIKE, columnName);
        subTerm.value.add(value);
        subTerms.add(subTerm);
        return this;
    }

    public FxTerm between(String columnName, Object... value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.BETWEEN, columnName);
        for (int i = 0; i < value.length; i++) {
            subTerm.value.add(value[i]);
        }
        subTerms.add(subTerm);
        return this;
    }

    public FxTerm and() {
        this.type = FxQueryCst.AND;
        return this;
    }

    /**
     * Changes only this node's combinator; child terms keep their own types.
     */
    public FxTerm or() {
        this.type = FxQueryCst.OR;
        return this;
    }

    public FxTerm addTerm(FxTerm subTerm) {
        subTerms.add(subTerm);
        return this;
    }

    private String safeWrap(String column) {
        return column;
    }

    @Override
    public String toString() {
        return "FxTerm{" +
                "type='" + type + '\'' +
                ", column='" + column + '\'' +
                ", subTerms=" + subTerms +
                ", value=" + value +
                '}';
    }
}
