package com.seltalor;

/**
 * This class is the central access point of the Main application. <br/>
 * It provides a main method that can be run.
 */
public class Main {

    /**
     * Entry point; currently does nothing.
     * @param args
     */
    public static void main(String[] args) {
    }

}
