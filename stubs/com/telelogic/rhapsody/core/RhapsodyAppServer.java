/*
 * Stand-in for the modeling tool's Java API (a host program, not rebuilt): only the members that
 * this project calls, over a model read from a text file. See the README.
 *
 * The running tool's model is the text file named by system property "rhapsody.model", two spaces
 * of indent a level. Its first line is "build <number>"; then a line whose first word starts upper
 * case is an element (metaclass, then its name), and a lower-case word is a helper object
 * "name[=value]" in its parent's list of that kind (property, factoryProperty, siteProperty,
 * attributeValue, valueSpecification, variationPoint, graphElement, graphicalProperty). An element
 * at the top level is a project. GUIDs come from line numbers, so every JVM agrees on them.
 */
package com.telelogic.rhapsody.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class RhapsodyAppServer {

	/** Where the project declares its helpers: helper name = main class */
	private static final String HELPERS = "/META-INF/rhapsody/helpers.properties";

	private RhapsodyAppServer() {
	}

	/**
	 * Reads the running tool's model anew.
	 *
	 * @throws RhapsodyRuntimeException when no model file is named or found
	 */
	public static IRPApplication getActiveRhapsodyApplication() {
		String path = System.getProperty("rhapsody.model");
		if (path == null || !new File(path).isFile()) {
			throw new RhapsodyRuntimeException("No running Rhapsody: -Drhapsody.model names no model file");
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(Path.of(path));
		} catch (IOException e) {
			throw new RhapsodyRuntimeException("Cannot read " + path + ": " + e.getMessage());
		}
		RPApplication application = new RPApplication(new File(path).getAbsolutePath(), lines.get(0).substring("build ".length()));
		// parents.get(level) is the owner of the lines at that level
		List<RPElement> parents = new ArrayList<>(List.of(application));
		for (int i = 1; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.isBlank()) {
				continue;
			}
			String text = line.strip();
			int level = (line.length() - line.stripLeading().length()) / 2;
			int space = text.indexOf(' ');
			String word = space < 0 ? text : text.substring(0, space);
			String rest = space < 0 ? "" : text.substring(space + 1);
			RPElement owner = parents.get(level);
			RPElement item = new RPElement(application, owner, "GUID-" + (i + 1));
			if (Character.isUpperCase(word.charAt(0))) {
				item.metaClass = word;
				item.name = rest;
				owner.nested.add(item);
			} else {
				int equals = rest.indexOf('=');
				item.name = equals < 0 ? rest : rest.substring(0, equals);
				item.value = equals < 0 ? null : rest.substring(equals + 1);
				owner.helpers(word).add(item);
			}
			parents.subList(level + 1, parents.size()).clear();
			parents.add(item);
		}
		return application;
	}

	/** An element or a helper object of the model file */
	public static class RPElement implements IRPProject {

		private final RPApplication application;
		private final RPElement owner;
		private final String guid;
		private String metaClass;
		private String name;
		private String value;
		final List<RPElement> nested = new ArrayList<>();
		private final Map<String, List<RPElement>> helpers = new HashMap<>();

		RPElement(RPApplication application, RPElement owner, String guid) {
			this.application = application;
			this.owner = owner;
			this.guid = guid;
		}

		List<RPElement> helpers(String kind) {
			return helpers.computeIfAbsent(kind, k -> new ArrayList<>());
		}

		@Override
		public String getGUID() {
			return guid;
		}

		@Override
		public String getMetaClass() {
			return metaClass;
		}

		@Override
		public IRPProject getProject() {
			return owner == application ? this : owner.getProject();
		}

		@Override
		public String getPropertyValue(String key) {
			// Only the element's own properties, then site and factory ones, are searched, never
			// its owners'. This is unlike Rhapsody, where a value set on an enclosing package or
			// project is inherited.
			List<RPElement> properties = new ArrayList<>(helpers("property"));
			properties.addAll(application.helpers("siteProperty"));
			properties.addAll(application.helpers("factoryProperty"));
			for (RPElement property : properties) {
				if (key.equals(property.name)) {
					return property.value;
				}
			}
			return null;
		}

		@Override
		public IRPModelElement findElementByGUID(String guid) {
			for (RPElement element : nested) {
				IRPModelElement found = element.guid.equals(guid) ? element : element.findElementByGUID(guid);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public IRPCollection getNestedElements() {
			return new RPCollection(nested);
		}

		public IRPCollection getProperties() {
			return new RPCollection(helpers("property"));
		}

		public IRPCollection getAttributeValues() {
			return new RPCollection(helpers("attributeValue"));
		}

		public IRPCollection getValueSpecification() {
			return new RPCollection(helpers("valueSpecification"));
		}

		public IRPCollection getVariationPoints() {
			return new RPCollection(helpers("variationPoint"));
		}

		public IRPCollection getGraphicalElements() {
			return new RPCollection(helpers("graphElement"));
		}

		public IRPCollection getGraphicalProperties() {
			return new RPCollection(helpers("graphicalProperty"));
		}
	}

	/** The application: the model file's top level */
	public static class RPApplication extends RPElement implements IRPApplication {

		private final String modelFile;
		private final String buildNo;

		RPApplication(String modelFile, String buildNo) {
			super(null, null, null);
			this.modelFile = modelFile;
			this.buildNo = buildNo;
		}

		@Override
		public IRPCollection getProjects() {
			return new RPCollection(nested);
		}

		public IRPCollection getFactoryProperties() {
			return new RPCollection(helpers("factoryProperty"));
		}

		public IRPCollection getSiteProperties() {
			return new RPCollection(helpers("siteProperty"));
		}

		@Override
		public String getBuildNo() {
			return buildNo;
		}

		@Override
		public void writeToOutputWindow(String pane, String text) {
			// The pane is ignored and the text goes to System.out, unlike Rhapsody, which writes
			// it into that output window pane.
			System.out.print(text);
		}

		/**
		 * Starts the helper's main class in a new JVM with this JVM's class path and model, copies
		 * its output to System.out and returns when it ends.
		 */
		@Override
		public void runHelperWithParameters(String name, String params) {
			Properties declarations = new Properties();
			try (InputStream in = RhapsodyAppServer.class.getResourceAsStream(HELPERS)) {
				declarations.load(in);
				String mainClass = declarations.getProperty(name);
				if (mainClass == null) {
					throw new RhapsodyRuntimeException("Unknown helper: " + name);
				}
				String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
				Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Drhapsody.model=" + modelFile, mainClass, params)
						.redirectErrorStream(true).start();
				process.getInputStream().transferTo(System.out);
				process.waitFor();
			} catch (IOException | InterruptedException e) {
				throw new RhapsodyRuntimeException("Cannot run helper " + name + ": " + e);
			}
		}
	}

	private static class RPCollection implements IRPCollection {

		private final List<RPElement> items;

		RPCollection(List<RPElement> items) {
			this.items = items;
		}

		@Override
		public Object getItem(int index) {
			return items.get(index - 1);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public List toList() {
			return items;
		}
	}
}
