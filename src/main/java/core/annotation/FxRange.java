package core.annotation;

/**
 * Which set of columns a query selects; FxQuery defaults to LIST.
 */
public enum FxRange {
	/**
	 * No column is selected
	 */
	EMPT,
	/**
	 * Basic columns are displayed
	 */
	BASIC,
	/**
	 * Conventional column is displayed
	 */
	LIST,
	/**
	 * More columns are displayed
	 */
	MORE,
	HIDDEN
}
