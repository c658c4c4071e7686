package core.model;

/**
 * One sort entry of a query: a column and its direction (FxQueryCst.ASC or DESC).
 */
public class FxOrderyBy {
    protected String column;
    protected String direction;

    public FxOrderyBy(String column, String direction) {
        this.column = column;
        this.direction = direction;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
