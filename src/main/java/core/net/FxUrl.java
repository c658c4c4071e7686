package core.net;

/**
 * Values of the camera's Config.cgi "action" parameter.
 */
public interface FxUrl {

    String ACTION_SET = "set";
    String ACTION_DEL = "del";
}
