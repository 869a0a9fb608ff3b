/*
 * Tells loadCalls whether rows go to callList's end or front.
 */
package ru.SybeNia.calls;

enum AddMode{kaInsert,kaAdd}
