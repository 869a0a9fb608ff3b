/*
 * Mutable state of one USSD answer being parsed; items starts as an empty list of Double values,
 * and done starts false.
 */
package ru.SybeNia.services;

import java.util.ArrayList;

/**
 * A USSD answer being parsed: text is what is still to read, items the numbers found so far.
 */
final class PendingRequest {

    private CallListService service;
    String text;
    ArrayList<Double> items = new ArrayList<Double>();
    boolean done = false;

    PendingRequest(CallListService service, String text) {
        this.service = service;
        this.text = text;
    }
}
