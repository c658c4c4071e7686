/*
 * Serializable paging state for a query: page number and size go in, and the record offset is
 * recomputed from them whenever either one is set, while the total counts are plain fields for
 * whoever runs the query to fill in.
 */
package core.model;

import java.io.Serializable;

public class FxPage implements Serializable {

    private static final long serialVersionUID = 1L;
    private Integer pageNo;
    private Integer pageSize;
    /**
     * Offset of the first record, derived from pageNo and pageSize
     */
    private Integer currentRecord;
    private Integer totalPages;
    private Integer totalRecords;

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        // A null or zero page number becomes 1, so a request without paging starts at the first
        // page; negative numbers are kept as given.
        this.pageNo = pageNo == null || pageNo == 0 ? 1 : pageNo;
        calcSkip();
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
        calcSkip();
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(Integer totalRecords) {
        this.totalRecords = totalRecords;
    }

    public Integer getCurrentRecord() {
        return currentRecord;
    }

    /**
     * Setting the offset directly skips the derivation, and a later setPageNo or setPageSize
     * overwrites it.
     */
    public void setCurrentRecord(Integer currentRecord) {
        this.currentRecord = currentRecord;
    }

    private void calcSkip() {
        // The offset is (pageNo - 1) * pageSize, so page 3 of size 20 gives 40; until both are set
        // it keeps its old value, and the later of the two setters picks it up.
        if (pageNo != null && pageSize != null) {
            this.currentRecord = (pageNo - 1) * pageSize;
        }
    }

    @Override
    public String toString() {
        return "FxPage{" +
                "pageNo=" + pageNo +
                ", pageSize=" + pageSize +
                ", currentRecord=" + currentRecord +
                ", totalPages=" + totalPages +
                ", totalRecords=" + totalRecords +
                '}';
    }
}
