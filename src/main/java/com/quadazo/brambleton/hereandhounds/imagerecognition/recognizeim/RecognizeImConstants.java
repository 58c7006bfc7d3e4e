package com.quadazo.brambleton.hereandhounds.imagerecognition.recognizeim;

/**
 * This class provides constants for RecognizeIm recognition task.
 *
 */
public class RecognizeImConstants {

    /***************************************************************************************************************
     *
     *    Define all the RecognizeIm Client constants here
     *
     ***************************************************************************************************************/

    /** RecognizeIm client ID. */
    public static final Integer CLIENT_API_ID = null;

    /** RecognizeIm client API key. */
    public static final String CLIENT_API_KEY = null;

    /***************************************************************************************************************
     *
     *    Define all the RecognizeIm Result constants here
     *
     ***************************************************************************************************************/

    /** Result code for a damaged bitmap. */
    public static final int RESULT_BMP_DAMAGED = 128;
}
