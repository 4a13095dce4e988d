// Stand-in for the config DB server and its client library: the settings live in the text file
// configdb.txt in the working directory, one a line: <component type> <component> <setting> <value>.
// A line with only type and component declares a component; a line starting with # is a comment.
// Component types and components are numbered from 1 in the order they first appear.
package cgn.csta.configdbclient;

import cgn.config.message.ConfigMsg.ComponentEntry;
import cgn.config.message.ConfigMsg.ComponentTypeEntry;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.config.message.ConfigMsg.SetMode;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigDBClient {
    private static final Path FILE = Paths.get("configdb.txt");

    private final List<String> types = new ArrayList<>();
    /** {type, component}, in the order of their ids. */
    private final List<String[]> components = new ArrayList<>();
    /** {type, component, setting, value} */
    private final List<String[]> settings = new ArrayList<>();

    public ConfigDBClient(String appName) throws ConfigDBException {
        try {
            for (String line : Files.readAllLines(FILE)) {
                String[] row = line.trim().split("\\s+", 4);
                if (row.length < 2 || row[0].startsWith("#")) {
                    continue;
                }
                if (!types.contains(row[0])) {
                    types.add(row[0]);
                }
                String[] component = {row[0], row[1]};
                if (components.stream().noneMatch(known -> Arrays.equals(known, component))) {
                    components.add(component);
                }
                if (row.length > 2) {
                    settings.add(new String[] {row[0], row[1], row[2], row.length > 3 ? row[3] : ""});
                }
            }
        } catch (IOException e) {
            throw new ConfigDBException("Cannot read " + FILE.toAbsolutePath(), e);
        }
    }

    public List<ComponentTypeEntry> getComponentTypes() {
        List<ComponentTypeEntry> entries = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            entries.add(ComponentTypeEntry.newBuilder().setIdComponentType(i + 1).setName(types.get(i)).build());
        }
        return entries;
    }

    public List<ComponentEntry> getComponents(int typeId) {
        List<ComponentEntry> entries = new ArrayList<>();
        for (int i = 0; i < components.size(); i++) {
            String[] key = components.get(i);
            if (typeId > 0 && typeId <= types.size() && key[0].equals(types.get(typeId - 1))) {
                entries.add(ComponentEntry.newBuilder().setIdComponent(i + 1).setName(key[1]).build());
            }
        }
        return entries;
    }

    public List<ConfigurationEntry> getAllConfiguration(int componentId, int typeId) {
        if (componentId < 1 || componentId > components.size()) {
            return new ArrayList<>();
        }
        String[] key = components.get(componentId - 1);
        return getAllConfiguration(key[1], key[0]);
    }

    public List<ConfigurationEntry> getAllConfiguration(String component, String typeName) {
        List<ConfigurationEntry> entries = new ArrayList<>();
        for (String[] setting : settings) {
            if (setting[0].equals(typeName) && setting[1].equals(component)) {
                entries.add(ConfigurationEntry.newBuilder().setName(setting[2]).setValue(setting[3]).build());
            }
        }
        return entries;
    }

    /**
     * With SET_MODE_KEEP, the only mode there is, a setting the component has keeps its value and
     * a new one is appended to the file.
     */
    public void setConfiguration(List<ConfigurationEntry> entries, SetMode mode, int componentId) throws ConfigDBException {
        if (componentId < 1 || componentId > components.size()) {
            throw new ConfigDBException("Unknown component id " + componentId, null);
        }
        String[] key = components.get(componentId - 1);
        List<String> present = new ArrayList<>();
        for (ConfigurationEntry setting : getAllConfiguration(key[1], key[0])) {
            present.add(setting.getName());
        }
        List<String> added = new ArrayList<>();
        for (ConfigurationEntry entry : entries) {
            if (!present.contains(entry.getName())) {
                present.add(entry.getName());
                settings.add(new String[] {key[0], key[1], entry.getName(), entry.getValue()});
                added.add(key[0] + " " + key[1] + " " + entry.getName() + " " + entry.getValue());
            }
        }
        if (added.isEmpty()) {
            return;
        }
        try {
            Files.write(FILE, added, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new ConfigDBException("Cannot write " + FILE.toAbsolutePath(), e);
        }
    }
}
