package com.lanlazo.misnap.barcode.events;

/**
 * Fields left unset by the chosen constructor stay null or 0.
 */
public class BarcodeAnalyzerResult {
    private String extractedBarcode;
    private String resultCode;
    private int runError;

    /**
     * Successful extraction
     * @param extractedBarcode extraction
     * @param resultCode result code
     */
    public BarcodeAnalyzerResult(String extractedBarcode, String resultCode) {
        this.extractedBarcode = extractedBarcode;
        this.resultCode = resultCode;
    }

    /**
     * Unsuccessful extraction
     * @param runError run error code
     */
    public BarcodeAnalyzerResult(int runError) {
        this.runError = runError;
    }

    public String getExtractedBarcode() {
        return extractedBarcode;
    }

    public String getResultCode() {
        return resultCode;
    }

    public int getRunError() {
        return runError;
    }
}
