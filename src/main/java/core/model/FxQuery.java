/*
 * Fluent builder for a query, holding a field list, a union flag, a column range, a tree of filter
 * terms, sort pairs and paging. Each filter method puts a column, an operator code from FxQueryCst
 * and its values into a new FxTerm and adds it as a child of the root where term. Chained calls
 * therefore become siblings, joined by the root's AND or OR. Paging calls go through FxPage, which
 * derives the record offset.
 */
package core.model;

import core.annotation.FxRange;

import java.util.ArrayList;
import java.util.List;

public class FxQuery {

    /**
     * Column names collected by field(), in call order; duplicates are kept.
     */
    private List<String> fields = new ArrayList<String>();

    private boolean union = false;

    /**
     * Range defaults to LIST when the no-arg constructor is used.
     */
    private FxRange range = FxRange.LIST;

    /**
     * The root term starts with type AND and no column, so filters added without a call to or()
     * are combined with AND.
     */
    private FxTerm where = new FxTerm();

    private List<FxOrderyBy> sort = new ArrayList<FxOrderyBy>();

    private FxPage page = new FxPage();

    public FxQuery() {
    }

    public FxQuery(boolean union, FxRange range) {
        this.union = union;
        this.range = range;
    }

    public FxQuery eq(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.EQ, columnName);
        subTerm.value.add(value);
        where.addTerm(subTerm);
        return this;
    }

    public FxQuery ne(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.NE, columnName);
        subTerm.value.add(value);
        where.addTerm(subTerm);
        return this;
    }

    public FxQuery le(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.LE, columnName);
        subTerm.value.add(value);
        where.addTerm(subTerm);
        return this;
    }

    public FxQuery lt(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.LT, columnName);
        subTerm.value.add(value);
        where.addTerm(subTerm);
        return this;
    }

    public FxQuery ge(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.GE, columnName);
        subTerm.value.add(value);
        where.addTerm(subTerm);
        return this;
    }

    public FxQuery gt(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.GT, columnName);
        subTerm.value.add(value);
        where.addTerm(subTerm);
        return this;
    }

    public FxQuery field(String[] value) {
        for (int i = 0; i < value.length; i++) fields.add(value[i]);
        return this;
    }

    /**
     * Each vararg becomes one value of a single IN term; a call with no values gives a term with
     * an empty value list.
     */
    public FxQuery in(String columnName, Object... value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.IN, columnName);
        for (int i = 0; i < value.length; i++) {
            subTerm.value.add(value[i]);
        }
        where.addTerm(subTerm);
        return this;
    }

    public FxQuery like(String columnName, Object value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.LIKE, columnName);
        subTerm.value.add(value);
        where.addTerm(subTerm);
        return this;
    }

    /**
     * Values are stored as given, and nothing checks that exactly two bounds are passed.
     */
    public FxQuery between(String columnName, Object... value) {
        FxTerm subTerm = new FxTerm(FxQueryCst.BETWEEN, columnName);
        for (int i = 0; i < value.length; i++) {
            subTerm.value.add(value[i]);
        }
        where.addTerm(subTerm);
        return this;
    }

    /**
     * Takes pairs of column name and sort direction
     */
    public FxQuery orderBy(String... params) {
        // This guard is needed because setSort may have replaced the list with null.
        if (sort == null) sort = new ArrayList<FxOrderyBy>();
        // Reads params two at a time, so ("name", "ASC", "age", "DESC") gives two entries; with an
        // odd count, params[i + 1] on the last pass throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            sort.add(new FxOrderyBy(params[i], params[i + 1]));
        }
        return this;
    }

    public FxQuery withUnion() {
        return withUnion(true);
    }

    public FxQuery withUnion(boolean value) {
        this.union = value;
        return this;
    }

    public FxQuery withRange(FxRange range) {
        this.range = range;
        return this;
    }

    /**
     * FxPage stores a null or 0 page number as page 1.
     */
    public FxQuery pageNo(Integer pageNo) {
        page.setPageNo(pageNo);
        return this;
    }

    public FxQuery pageSize(Integer pageSize) {
        page.setPageSize(pageSize);
        return this;
    }

    /**
     * Has the same effect as where.addTerm, and serves to attach a prebuilt nested term.
     */
    public FxQuery addSubTerm(FxTerm subTerm) {
        where.subTerms.add(subTerm);
        return this;
    }

    /**
     * Changes how all top-level terms combine, including ones added earlier, because only the
     * root's type is switched.
     */
    public FxQuery and() {
        where.type = FxQueryCst.AND;
        return this;
    }

    public FxQuery or() {
        where.type = FxQueryCst.OR;
        return this;
    }

    public FxTerm getWhere() {
        return where;
    }

    public void setWhere(FxTerm where) {
        this.where = where;
    }

    public List<FxOrderyBy> getSort() {
        return sort;
    }

    public void setSort(List<FxOrderyBy> sort) {
        this.sort = sort;
    }

    public FxPage getPage() {
        return page;
    }

    public void setPage(FxPage page) {
        this.page = page;
    }

    public void selectBasic() {
        this.range = FxRange.BASIC;
    }

    public void selectList() {
        this.range = FxRange.LIST;
    }

    public void selectMore() {
        this.range = FxRange.MORE;
    }

    public boolean isUnion() {
        return union;
    }

    public void setUnion(boolean union) {
        this.union = union;
    }

    public FxRange getRange() {
        return range;
    }

    public void setRange(FxRange range) {
        this.range = range;
    }

}
