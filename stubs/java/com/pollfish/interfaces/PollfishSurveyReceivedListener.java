/*
 * Stand-in for the Pollfish SDK's PollfishSurveyReceivedListener.
 */
package com.pollfish.interfaces;

public interface PollfishSurveyReceivedListener {
    void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice);
}
