/*
 * Checks, on a started program, that one dump of the MBean strategy writes exactly one log line.
 * Its third tab-separated field is a JSON object keyed by category. Two registry commits are made
 * first so the registry's commit counter is at least two when read. The operating system category
 * is only checked for a memory attribute, and the program is stopped in finally.
 */
package com.weldero.deliveryserver.threadmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MBean strategy of the delivery server monitor on the running program: each dump writes one
 * line with the attributes of the configured categories' MBeans as JSON, here the registry
 * service's counters (its MBean) and the operating system's.
 */
class MBeanAttributeDumperTest {

	@Test
	void dumpWritesTheAttributesOfTheCategoriesMBeans(@TempDir Path logDir) throws Exception {
		RunningProgram program = RunningProgram.start("mbeandumper-test");
		try {
			RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
			// First of two committed blocks. The second removes the parameter again, so the
			// registry ends as it was, but both commits count towards the CommitCount checked
			// below.
			try (RegistryModificationBlock block = registry.beginModification()) {
				block.getParameterHandler("reddot.test.mbeanattributedumpertest").setParameter("written", "yes");
				block.commitOnCleanup();
			}
			try (RegistryModificationBlock block = registry.beginModification()) {
				block.getParameterHandler().removeAttribute("reddot.test.mbeanattributedumpertest");
				block.commitOnCleanup();
			}
			MBeanAttributeDumper dumper = new MBeanAttributeDumper();
			dumper.config(Map.of("dsmonitor.logdir", logDir.toString(), "dsmonitor.strategy.mbean.categories", "registry, operationsystem"));

			dumper.dump();

			// Only files named mbeanattribute_V1_*.log are counted, so other files in the
			// directory do not disturb the count of one.
			File[] logs = logDir.toFile().listFiles((dir, name) -> name.startsWith("mbeanattribute_V1_") && name.endsWith(".log"));
			assertEquals(1, logs.length);
			List<String> lines = Files.readAllLines(logs[0].toPath());
			assertEquals(1, lines.size());
			// The split limit of 3 keeps any tab inside the JSON in the third part. The two fields
			// before it are not checked.
			JSONObject datas = new JSONObject(lines.get(0).split("\t", 3)[2]);
			// The counter comes out of the JSON as a string and is parsed before comparing with 2.
			assertTrue(Integer.parseInt(datas.getJSONObject("registry").getString("CommitCount")) >= 2, lines.get(0));
			assertTrue(datas.getJSONObject("operationsystem").has("FreePhysicalMemorySize"), lines.get(0));
		} finally {
			program.stop();
		}
	}
}
