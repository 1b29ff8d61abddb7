package com.belrazo.binder.event;

/**
 * Class that represents events that doesn't have any data
 *
 */
public class EmptyEvent extends Event {

}
