/*
 * Servlet endpoint whose constructor installs VoiceControlSpeechlet to handle incoming speech
 * requests.
 */
package com.meltelio.intellihome.speech;

import com.amazon.speech.speechlet.servlet.SpeechletServlet;

public class SpeechServlet extends SpeechletServlet {
	public SpeechServlet(){
		this.setSpeechlet(new VoiceControlSpeechlet());
	}
}
