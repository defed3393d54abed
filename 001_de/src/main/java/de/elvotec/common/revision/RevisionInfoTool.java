package de.elvotec.common.revision;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reads the {@link RevisionInfo} of compiled classes.
 */
public final class RevisionInfoTool {

	/**
	 * The JVM type descriptor, "Lde/elvotec/common/revision/RevisionInfo;", the form ASM passes to
	 * visitAnnotation.
	 */
	private static final String DESCRIPTOR = "L" + RevisionInfo.class.getName().replace('.', '/') + ";";

	private RevisionInfoTool() {
	}

	/**
	 * @param classFile the path of a class file
	 * @return the revision info (empty if the file has none)
	 * @throws IOException if the file cannot be read
	 */
	public static RevisionInfoBean getRevisionInfo(String classFile) throws IOException {
		try (InputStream in = Files.newInputStream(Paths.get(classFile))) {
			return getRevisionInfo(new ClassReader(in));
		}
	}

	/**
	 * @return the revision info of the class (empty if it has none)
	 */
	public static RevisionInfoBean getRevisionInfo(ClassReader classReader) {
		final RevisionInfoBean result = new RevisionInfoBean();
		// CLASS retention keeps the annotation out of reflection, so the class file is parsed;
		// code, debug info and frames are skipped because only class annotations matter.
		classReader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
				// Returning null makes ASM skip any other annotation.
				if (!DESCRIPTOR.equals(descriptor)) {
					return null;
				}
				return new AnnotationVisitor(Opcodes.ASM9) {
					@Override
					public void visit(String name, Object value) {
						if ("revision".equals(name)) {
							// String.valueOf turns a non-String value into text as well.
							result.setRevision(String.valueOf(value));
						} else if ("name".equals(name)) {
							result.setName(String.valueOf(value));
						}
					}
				};
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		return result;
	}
}
