package core.model;

/**
 * The parsed result FxCallback hands back. No caller reads a member of it.
 */
public class FxCommonResult<T> {
}
