/*
 * Answers spoken requests through the speechlet callbacks. Session start and end are only logged,
 * and a launch greets the user and keeps the session open. Each intent is routed by name: a lights
 * intent maps its Location slot to a fixed scene ID and its State slot to turning that scene on or
 * off through the shared ISY client. A thermostat intent is only echoed back, and any other intent
 * raises SpeechletException. Every reply goes through buildSpeechletResponse, which sends the same
 * text both as speech and as a card.
 */
package com.meltelio.intellihome.speech;

import com.amazon.speech.slu.Intent;
import com.amazon.speech.speechlet.IntentRequest;
import com.amazon.speech.speechlet.LaunchRequest;
import com.amazon.speech.speechlet.Session;
import com.amazon.speech.speechlet.SessionEndedRequest;
import com.amazon.speech.speechlet.SessionStartedRequest;
import com.amazon.speech.speechlet.Speechlet;
import com.amazon.speech.speechlet.SpeechletException;
import com.amazon.speech.speechlet.SpeechletResponse;
import com.amazon.speech.ui.PlainTextOutputSpeech;
import com.amazon.speech.ui.SimpleCard;
import com.meltelio.intellihome.isy.ISYManager;
import com.meltelio.intellihome.isy.MyISYInsteonClient;

import org.apache.log4j.Logger;

/**
 * This class is responsible for handling Alexa intents from an Echo device.  It will know what to do
 * for each type of spoken command.
 *
 */
public class VoiceControlSpeechlet implements Speechlet {
	private static Logger log = Logger.getLogger(VoiceControlSpeechlet.class);

    public void onSessionStarted(final SessionStartedRequest request, final Session session)
            throws SpeechletException
    {
        log.info("onSessionStarted requestId={" + request.getRequestId()
                + "}, sessionId={" + session.getSessionId() + "}");

    }

    /**
     * Runs when the skill is opened without a command.
     */
    public SpeechletResponse onLaunch(final LaunchRequest request, final Session session)
            throws SpeechletException
    {

        log.info("onLaunch requestId={" + request.getRequestId()
                + "}, sessionId={" + session.getSessionId() + "}");

        String speechOutput = "Hello, I am the Home Automation Guru.  What would you like me to do?";
        // keep the session open so the user can give a command
        return buildSpeechletResponse("Welcome", speechOutput,  false);
    }

    public SpeechletResponse onIntent(final IntentRequest request, final Session session) throws SpeechletException
    {
        final Intent intent = request.getIntent();
        // Each slot is checked before getValue, so a missing Location or State becomes null here
        // rather than failing.
        final String location = intent.getSlot("Location") == null ? null : intent.getSlot("Location").getValue();
        final String state = intent.getSlot("State") == null ? null : intent.getSlot("State").getValue();

        final String intentName = (intent != null) ? intent.getName() : null;

        log.info("onIntent requestId={" + request.getRequestId() + "}, sessionId={"
        					+ session.getSessionId()
        					+ "}, intent=" + intentName +
        					"location=" + location);

        // control the lights
        if ("LightsIntent".equals(intentName)){
        	// When State is missing, the scene lookup and the ISY call are skipped and the
        	// try-again reply is returned.
        	if (state != null){
        		// The client is fetched only after a state has been given.
        		MyISYInsteonClient myISY = ISYManager.getMyISY();
        		String sceneID = null;
        		// Matching is exact and case-sensitive: "living room" gives "6853", but "Living
        		// Room" leaves sceneID null.
        		if ("kitchen".equals(location)){
        			sceneID = "10017";
        		} else if ("foyer".equals(location)){
        			sceneID = "33444";
        		} else if ("office".equals(location)){
        			sceneID = "63614";
        		} else if ("family room".equals(location)){
        			sceneID = "32663";
        		} else if ("living room".equals(location)){
        			sceneID = "6853";
        		} else if ("lamp".equals(location)){
        			sceneID = "53609";
        		}
        		
        		// An unmatched location leaves sceneID null and gets the unknown-location reply
        		// without touching the ISY client.
        		if (sceneID != null){
        			if ("on".equals(state)){
        				myISY.turnSceneOn(sceneID);
        			} else if ("off".equals(state)){
        				myISY.turnSceneOff(sceneID);        				
        			} else {
                		return buildSpeechletResponse(intent.getName(), "I don't know how to " + state + " the " + location + ".  Sorry sir.", true);        				
        			}
                	// Reached only after an on or off call; every lights reply ends the session.
                	return buildSpeechletResponse(intent.getName(), "Yes, sir.  I just turned " + state + " the " + location + " lights.", true);
        		} else{
            		return buildSpeechletResponse(intent.getName(), "I'm sorry, sir.  I don't know the " + location + " location.", true);        			
        		}
        	} else{
        		return buildSpeechletResponse(intent.getName(), "Hmm. I don't know what the state " + state + " means.  Can you try again?", true);
        	}	
        } else if ("ThermostatIntent".equals(intentName)){
            // The thermostat intent only repeats its name and changes nothing.
            return sayIntent(intent);
        } else {
            // An unrecognized intent name, or a null one, is reported to the servlet as an
            // exception rather than as speech.
            throw new SpeechletException("Invalid Intent");
        }
    }

    /**
     * Nothing is cleaned up here, because no per-session state is kept.
     */
    public void onSessionEnded(final SessionEndedRequest request, final Session session)
            throws SpeechletException
    {

        log.info("onSessionEnded requestId={" + request.getRequestId()
                + "}, sessionId={" + session.getSessionId() + "}");

    }

    /**
     * Creates and returns a {@code SpeechletResponse} that repeats the name of the intent.
     *
     * @return the {@link SpeechletResponse}
     */

    private SpeechletResponse sayIntent(Intent intent)
    {
        // For example, this gives "Your intent was ThermostatIntent".
        final String speechOutput = "Your intent was " + intent.getName();

        return buildSpeechletResponse(intent.getName(), speechOutput, true);
    }



    /**
     * Helper method that creates a response with a card and plain text speech.
     * @param title title of the card
     * @param output speech output
     * @param shouldEndSession whether the session ends after this response
     * @return {@link SpeechletResponse} the speechlet response
     */
    private SpeechletResponse buildSpeechletResponse(String title, String output, boolean shouldEndSession)
    {
        // Create the Simple card content.
        final SimpleCard card = new SimpleCard();
        // The card title is a fixed prefix followed by the given title, usually the intent name.
        card.setTitle(String.format("MelteLio - %s", title));
        // The "%s" format passes output through unchanged, so the card shows exactly the spoken
        // text.
        card.setContent(String.format("%s", output));

        // Create the plain text output.
        final PlainTextOutputSpeech speech = new PlainTextOutputSpeech();
        speech.setText(output);

        final SpeechletResponse response = new SpeechletResponse();
        // true closes the session after speaking; false keeps it open for the next utterance, as
        // onLaunch does.
        response.setShouldEndSession(shouldEndSession);
        response.setOutputSpeech(speech);
        response.setCard(card);
        return response;
    }

}
