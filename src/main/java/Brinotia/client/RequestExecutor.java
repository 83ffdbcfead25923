package Brinotia.client;

import java.io.IOException;

/** Executes requests. Arguments follow the Object[] convention of the implementations. */
public interface RequestExecutor {
    /** Arguments: request, result handler, key. */
    Object execute(Object[] args) throws IOException, RequestException;

    /** Arguments: request, key, result handler, context. */
    Object executeWithContext(Object[] args) throws IOException, RequestException;

    /** Arguments: key, target, request, result handler. */
    Object executeWithLog(Object[] args) throws IOException, RequestException;

    /** Arguments: target, request, key, result handler, context. */
    Object executeOnEndpoint(Object[] args) throws IOException, RequestException;

    /** Arguments: target, key, request, context. */
    Object openSession(Object[] args) throws IOException, RequestException;

    /** Arguments: target, request, key. */
    Object openFromResource(Object[] args) throws IOException, RequestException;

    /** Arguments: request, context, key. */
    Object openFromUri(Object[] args) throws IOException, RequestException;

    /** Arguments: request, key. */
    Object openDefault(Object[] args) throws IOException, RequestException;
}
