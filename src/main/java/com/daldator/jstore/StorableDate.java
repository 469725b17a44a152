/*
 * Package-private Date subclass that adds nothing beyond being built from milliseconds.
 */
package com.daldator.jstore;

import java.util.Date;

class StorableDate extends Date {

    /**
     * Takes milliseconds since the epoch and passes them unchanged to Date.
     */
    public StorableDate(long date) {
        super(date);
    }

}
