package com.belrazo.binder.g;

/**
 * The type Empty request.
 */
public class EmptyRequest extends Request {
}
