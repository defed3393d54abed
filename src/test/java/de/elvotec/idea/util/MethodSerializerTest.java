/*
 * Writes a method wrapped in MethodSerializer to bytes and reads it back, since Method itself is
 * not serializable.
 */
package de.elvotec.idea.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * Carries a method through serialization.
 */
class MethodSerializerTest {

	@Test
	void methodSurvivesSerialization() throws Exception {
		Method method = String.class.getMethod("substring", int.class, int.class);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new MethodSerializer(method));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// Method equality needs the same declaring class, name, parameter types and return
			// type, so the read method must be String's substring(int, int).
			assertEquals(method, ((MethodSerializer) in.readObject()).getMethod());
		}
	}
}
