package ru.SybeNia.services;

import java.util.ArrayList;

/**
 * A USSD answer being parsed: key is the text still to read, items the numbers found so far.
 */
final class PendingRequest {

    private CallListService service;
    String key;
    ArrayList<Double> items = new ArrayList<Double>();
    boolean done = false;

    PendingRequest(CallListService service, String text) {
        this.service = service;
        this.key = text;
    }
}
