package com.lanbeno.is.nos.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * INI配置文件读取：[section] 下的 key=value，以 ; 或 # 开头的行为注释
 */
public class IniFile {

    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public IniFile(String path) throws FileNotFoundException {
        Map<String, String> section = null;
        try (Scanner scanner = new Scanner(new File(path), "UTF-8")) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().replace("\uFEFF", "").trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    String name = line.substring(1, line.length() - 1).trim();
                    section = sections.computeIfAbsent(name, k -> new LinkedHashMap<String, String>());
                } else if (section != null && eq > 0) {
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
    }

    /**
     * 返回整个section的键值，section不存在时返回null
     */
    public Map<String, String> get(String section) {
        return sections.get(section);
    }

    public int getInt(String section, String key, int defaultValue) {
        Map<String, String> values = sections.get(section);
        String value = (values == null) ? null : values.get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }
}
