package com.eldanex.core;

import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * An IService for tests of single core classes: each getter returns the service set with put(),
 * else a stand-in that answers empty values. The message service records what is sent; the user
 * is "me" on device "d0"; preferences live in a map.
 */
public final class TestCore {

	/**
	 * Keyed by service interface. Stubs for types not put() are made on first use and then kept.
	 */
	public final Map<Class<?>, Object> services = new HashMap<>();
	/** user, device, topic, body of every sendMessage. */
	public final List<String[]> sent = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> prefs = new HashMap<>();
	public final IService service;

	public TestCore() {
		// A getter returning an interface gets the stored or a new default stub. Any other method
		// answers a Boolean: true only for allowTransfers.
		service = (IService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IService.class },
				(p, m, a) -> m.getReturnType().isInterface()
						? services.computeIfAbsent(m.getReturnType(), t -> stub(t, Map.of())) : m.getName().equals("allowTransfers"));
		// Arguments are kept by position: 0 user, 1 device, 2 topic, 3 body.
		put(com.eldanex.core.service.IMessageService.class, Map.of("sendMessage", a -> {
			sent.add(new String[] { (String) a[0], (String) a[1], (String) a[2], (String) a[3] });
			return null;
		}));
		put(com.eldanex.core.service.IUserService.class, Map.of("getSelfID", a -> "me", "getSelfInfo",
				a -> new HashMap<>(Map.of(IUser.USERID, "me", IUser.DEVICEID, "d0"))));
		put(com.eldanex.core.service.INetworkService.class, Map.of("getSelfDeviceID", a -> "d0"));
		// The typed getters parse the stored string, or return the caller's default when the key
		// is absent.
		put(com.eldanex.core.service.IPreferencesService.class, Map.of(
				"getPref", a -> prefs.getOrDefault(a[0], (String) a[1]),
				"setPref", a -> prefs.put((String) a[0], (String) a[1]),
				"getIntegerPref", a -> prefs.containsKey(a[0]) ? Integer.parseInt(prefs.get(a[0])) : a[1],
				"getBooleanPref", a -> prefs.containsKey(a[0]) ? Boolean.parseBoolean(prefs.get(a[0])) : a[1]));
	}

	/** Sets the service of the given type: an object, or a stand-in answering by method name. */
	public <T> T put(Class<T> type, Map<String, Function<Object[], Object>> answers) {
		T s = stub(type, answers);
		services.put(type, s);
		return s;
	}

	public <T> void put(Class<T> type, T impl) {
		services.put(type, impl);
	}

	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type, Map<String, Function<Object[], Object>> answers) {
		return (T) Proxy.newProxyInstance(TestCore.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// Answers are looked up by method name only, so overloads share one answer.
			if (answers.containsKey(m.getName())) {
				return answers.get(m.getName()).apply(a);
			}
			// Unanswered methods get zero, "", or a new empty HashMap or ArrayList where the
			// return type accepts one (Object gets a HashMap). Everything else gets null.
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == int.class) return 0;
			if (r == long.class) return 0L;
			if (r == byte.class) return (byte) 0;
			if (r == double.class) return 0d;
			if (r == String.class) return "";
			if (r.isAssignableFrom(HashMap.class)) return new HashMap<>();
			if (r.isAssignableFrom(ArrayList.class)) return new ArrayList<>();
			return null;
		});
	}

	/** A received message as MessageBuilder writes it. */
	public static XMLObject message(String from, String device, String topic, String content) {
		// Values are pasted in unescaped, so content must already be XML, as the tests pass it.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><TOPIC>" + topic + "</TOPIC><FROM>" + from
				+ "</FROM><DEVICEIDFROM>" + device + "</DEVICEIDFROM><content>" + content + "</content></message>";
		return xml(xml);
	}

	/** Parsed from text, as the receiving core parses a message (MessageServiceImpl). */
	public static XMLObject xml(String xml) {
		try {
			return new XMLObject(xml);
		} catch (Exception e) {
			// The checked exception is wrapped so this can be called inside lambdas such as
			// sendMessage answers.
			throw new IllegalStateException(e);
		}
	}
}
