/*
 * Tests the fluent query builder. Chained condition calls add leaf terms under one top-level
 * where-term, addSubTerm nests a term group, orderBy pairs each column with a direction, and
 * pageNo and pageSize derive a record offset. Each test builds through the chain and reads the
 * result back with getters. assertLeaf compares a term's type, its column and the printed form of
 * its value.
 */
package core.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FxQueryTest {

    @Test
    public void buildsTreeSortAndPage() {
        // The group opens with or(), so its two leaves are expected to be joined by OR when they
        // are read back as the nested term.
        FxTerm group = new FxTerm().or().gt("size", 10).in("attr", "RW", "RO");
        FxQuery query = new FxQuery()
                .eq("a", 1).ne("b", 2).lt("c", 3).le("d", 4).ge("e", 5)
                .like("name", "%MOV").between("time", "t1", "t2")
                .addSubTerm(group)
                .orderBy("time", FxQueryCst.DESC, "name", FxQueryCst.ASC)
                .pageNo(3).pageSize(20);

        FxTerm where = query.getWhere();
        assertEquals(FxQueryCst.AND, where.getType());
        String[][] leaves = {{"EQ", "a", "[1]"}, {"NE", "b", "[2]"}, {"LT", "c", "[3]"}, {"LE", "d", "[4]"},
                {"GE", "e", "[5]"}, {"LIKE", "name", "[%MOV]"}, {"BETWEEN", "time", "[t1, t2]"}};
        List<FxTerm> terms = where.getSubTerms();
        // Seven leaves plus the one nested group make 8 sub-terms, expected in the order they were
        // added.
        assertEquals(leaves.length + 1, terms.size());
        for (int i = 0; i < leaves.length; i++) {
            assertLeaf(terms.get(i), leaves[i]);
        }
        FxTerm nested = terms.get(leaves.length);
        assertEquals(FxQueryCst.OR, nested.getType());
        assertLeaf(nested.getSubTerms().get(0), new String[]{"GT", "size", "[10]"});
        assertLeaf(nested.getSubTerms().get(1), new String[]{"IN", "attr", "[RW, RO]"});

        List<FxOrderyBy> sort = query.getSort();
        assertEquals(2, sort.size());
        assertEquals(Arrays.asList("time", "DESC", "name", "ASC"), Arrays.asList(sort.get(0).getColumn(),
                sort.get(0).getDirection(), sort.get(1).getColumn(), sort.get(1).getDirection()));
        // The offset is (pageNo - 1) * pageSize, here (3 - 1) * 20 = 40.
        assertEquals(Integer.valueOf(40), query.getPage().getCurrentRecord());
    }

    @Test
    public void pageOffsetFollowsEitherOrderAndFirstPageDefault() {
        // The same 40 comes out with pageSize set before pageNo, so the offset must not depend on
        // call order.
        assertEquals(Integer.valueOf(40), new FxQuery().pageSize(20).pageNo(3).getPage().getCurrentRecord());
        FxPage page = new FxPage();
        // A page number of 0 is expected to read back as page 1, giving offset 0 once the size is
        // set.
        page.setPageNo(0);
        assertEquals(Integer.valueOf(1), page.getPageNo());
        page.setPageSize(15);
        assertEquals(Integer.valueOf(0), page.getCurrentRecord());
        page.setPageNo(2);
        assertEquals(Integer.valueOf(15), page.getCurrentRecord());
        // A null page number also falls back to page 1, so with size 15 the offset returns to 0.
        page.setPageNo(null);
        assertEquals(Integer.valueOf(1), page.getPageNo());
        assertEquals(Integer.valueOf(0), page.getCurrentRecord());
    }

    @Test
    public void andOrJoinAllTopLevelTermsWhenever() {
        // or() placed after the first eq still makes OR the connective of both top-level terms.
        FxQuery query = new FxQuery().eq("a", 1).or().eq("b", 2);
        assertEquals(FxQueryCst.OR, query.getWhere().getType());
        assertEquals(2, query.getWhere().getSubTerms().size());
        // and() called last switches the whole top-level group back to AND, and the three EQ terms
        // stay flat leaves rather than nesting.
        query.eq("c", 3).and();
        assertEquals(FxQueryCst.AND, query.getWhere().getType());
        for (FxTerm term : query.getWhere().getSubTerms()) {
            assertEquals(FxQueryCst.EQ, term.getType());
        }
    }

    private static void assertLeaf(FxTerm term, String[] expected) {
        assertEquals(expected[0], term.getType());
        assertEquals(expected[1], term.getColumn());
        // Values print in bracket form, so one argument reads "[1]" and between's two bounds read
        // "[t1, t2]".
        assertEquals(expected[2], term.getValue().toString());
    }
}
