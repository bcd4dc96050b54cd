/*
 * Table row pairing a fixed printer name with an editable alias. The alias stays null when none
 * was saved, and saving treats null the same as blank.
 */
package com.mycompany.sigge;

public class PrinterRow {

    private final String printerName;
    private String alias;

    public PrinterRow(String printerName) {
        this.printerName = printerName;
    }

    public PrinterRow(String printerName, String alias){
        this.alias = alias;
        this.printerName = printerName;
    }
    
    public String getPrinterName() {
        return printerName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
