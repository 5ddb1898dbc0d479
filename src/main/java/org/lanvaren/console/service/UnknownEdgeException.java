package org.lanvaren.console.service;

/**
 * <p>Thrown when a caller targets an edge the console does not manage.
 */
public class UnknownEdgeException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public UnknownEdgeException(String edgeURL) {
        super(messageFor(edgeURL));
    }

    public static String messageFor(String edgeURL) {
        if (null == edgeURL || edgeURL.trim().isEmpty()) {
            return "No edge selected";
        }

        return "Unknown edge " + edgeURL.trim() + " - not one of this console's edges";
    }
}
