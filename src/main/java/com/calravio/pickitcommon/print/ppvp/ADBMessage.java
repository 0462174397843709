/*
 * Holds one message: a command, two arguments and a private copy of the payload, with the check
 * and magic fields set to zero.
 */
package com.calravio.pickitcommon.print.ppvp;

class ADBMessage {
    int command;            /* command identifier constant      */
    int arg0;               /* first argument                   */
    int arg1;               /* second argument                  */
    int data_length;        /* length of payload (0 is allowed) */
    int data_check;
    int magic;
    byte[] data;
    /**
     * Copies the first data_length bytes of data into a new array, so data must hold at least that
     * many bytes or the loop throws. With data_length 0 the array is empty and data is never read,
     * so it may be null.
     */
    public ADBMessage(int command, int arg0, int arg1, int data_length,
                      byte[] data) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.data_length = data_length;
        this.data_check = 0;
        this.magic = 0;

        this.data = new byte[data_length];
        for (int i = 0; i < data_length; i++) {
            this.data[i] = data[i];
        }
    }
}
