/*
 * Stand-in of Bukkit's YamlConfiguration for the stand-in server: a FileConfiguration in YAML,
 * read and written with snakeyaml. Comments survive a load and save: the comment lines above a
 * key and after it on the same line are remembered by the key's full path, as are the trailing
 * comments of each map, and are written back around the same paths. Sections are saved as nested
 * block-style maps with a two-space indent; an empty configuration saves as an empty text.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    // Keyed by full path; end comments by the path of their map ("" for the top level).
    private final Map<String, List<CommentLine>> blockComments = new HashMap<>();
    private final Map<String, List<CommentLine>> keyInlineComments = new HashMap<>();
    private final Map<String, List<CommentLine>> valueInlineComments = new HashMap<>();
    private final Map<String, List<CommentLine>> endComments = new HashMap<>();

    @Override
    public String saveToString() {
        Map<String, Object> values = plain(this);
        if (values.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        options.setProcessComments(true);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        Node node = yaml.represent(values);
        if (node instanceof MappingNode mapping) attachComments(mapping, "");
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    // The values as nested LinkedHashMaps, sections included (with copyDefaults, defaults too).
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) ->
                result.put(key, value instanceof ConfigurationSection child ? plain(child) : value));
        return result;
    }

    private void attachComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            key.setBlockComments(blockComments.get(path));
            key.setInLineComments(keyInlineComments.get(path));
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode child) {
                attachComments(child, path + ".");
            } else {
                value.setInLineComments(valueInlineComments.get(path));
            }
        }
        mapping.setEndComments(endComments.get(prefix.isEmpty() ? "" : prefix.substring(0, prefix.length() - 1)));
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(describe(e), e);
        }
        if (loaded != null && !(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        blockComments.clear();
        keyInlineComments.clear();
        valueInlineComments.clear();
        endComments.clear();
        if (loaded == null) return;
        ((Map<?, ?>) loaded).forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                createSection(String.valueOf(key), nested);
            } else {
                set(String.valueOf(key), value);
            }
        });
        // The comments come from a second parse that keeps them; a text whose comments snakeyaml
        // cannot place (such as a file of comments only) just loses them.
        LoaderOptions withComments = new LoaderOptions();
        withComments.setProcessComments(true);
        try {
            Node node = new Yaml(withComments).compose(new StringReader(contents));
            if (node instanceof MappingNode mapping) readComments(mapping, "");
        } catch (YAMLException ignored) {
            // Values are loaded; only the comments are dropped.
        }
    }

    private void readComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            remember(blockComments, path, key.getBlockComments());
            remember(keyInlineComments, path, key.getInLineComments());
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode child) {
                readComments(child, path + ".");
            } else {
                remember(valueInlineComments, path, value.getInLineComments());
            }
        }
        remember(endComments, prefix.isEmpty() ? "" : prefix.substring(0, prefix.length() - 1), mapping.getEndComments());
    }

    private static void remember(Map<String, List<CommentLine>> comments, String path, List<CommentLine> lines) {
        if (lines != null && !lines.isEmpty()) comments.put(path, List.copyOf(lines));
    }

    // snakeyaml's problem with its line and column, on one line.
    private static String describe(YAMLException e) {
        if (e instanceof MarkedYAMLException marked && marked.getProblemMark() != null) {
            Mark mark = marked.getProblemMark();
            return marked.getProblem() + " (line " + (mark.getLine() + 1) + ", column " + (mark.getColumn() + 1) + ")";
        }
        return e.getMessage();
    }

    // A missing file gives an empty configuration; an unreadable or invalid one is logged and
    // also gives an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // Nothing to load yet.
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
