/*
 * Stand-in for the Vaadin 8 add-on JSClipboard (com.vaadin:jsclipboard, not served by any registry): when the
 * trigger button is clicked, the browser copies the source component's text to the clipboard (through
 * JavaScript: navigator.clipboard, else a hidden text area and document.execCommand("copy")) and the success
 * or error listeners are told the outcome.
 */
package com.vaadin.jsclipboard;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.data.HasValue;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Label;

import elemental.json.impl.JsonUtil;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class JSClipboard implements Serializable {

	private static final long serialVersionUID = 1L;

	@FunctionalInterface
	public interface SuccessListener extends Serializable {
		void onSuccess();
	}

	@FunctionalInterface
	public interface ErrorListener extends Serializable {
		void onError();
	}

	private final String callbackName = "jsclipboard_" + UUID.randomUUID().toString().replace("-", "");
	private final List<SuccessListener> successListeners = new CopyOnWriteArrayList<>();
	private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();

	public JSClipboard() {
	}

	/** Clicking trigger (a Button) copies the text of source (a Label or a field). */
	public void apply(AbstractComponent trigger, AbstractComponent source) {
		// Only a Button trigger is hooked in this stub; any other trigger is ignored, unlike the
		// add-on, which takes clicks on any component.
		if (trigger instanceof Button)
			((Button) trigger).addClickListener(e -> copy(textOf(source)));
	}

	static String textOf(AbstractComponent source) {
		if (source instanceof Label)
			return ((Label) source).getValue();
		if (source instanceof HasValue) {
			Object v = ((HasValue<?>) source).getValue();
			return v == null ? "" : v.toString();
		}
		return source.getCaption() == null ? "" : source.getCaption();
	}

	private void copy(String text) {
		JavaScript js = JavaScript.getCurrent();
		if (js == null)
			return;
		js.addFunction(callbackName, args -> {
			boolean ok = args.length() > 0 && args.getBoolean(0);
			if (ok)
				successListeners.forEach(SuccessListener::onSuccess);
			else
				errorListeners.forEach(ErrorListener::onError);
		});
		String quoted = JsonUtil.quote(text == null ? "" : text);
		js.execute("(function(t){"
				+ "function fallback(){try{var a=document.createElement('textarea');a.value=t;a.style.position='fixed';a.style.opacity='0';"
				+ "document.body.appendChild(a);a.select();var r=document.execCommand('copy');document.body.removeChild(a);" + callbackName + "(!!r);}"
				+ "catch(e){" + callbackName + "(false);}}"
				+ "if(navigator.clipboard&&navigator.clipboard.writeText){navigator.clipboard.writeText(t).then(function(){" + callbackName + "(true);},fallback);}"
				+ "else{fallback();}})(" + quoted + ");");
	}

	public void addSuccessListener(SuccessListener listener) {
		successListeners.add(listener);
	}

	public void addErrorListener(ErrorListener listener) {
		errorListeners.add(listener);
	}
}
