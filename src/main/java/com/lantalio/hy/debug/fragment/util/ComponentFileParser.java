package com.lantalio.hy.debug.fragment.util;

import com.lantalio.hy.debug.fragment.bean.ComponetListInfo;

import java.io.File;
import java.util.List;

/**
 * Marks the components that have a downloaded package under dir: a file whose name starts with
 * the component's package name makes it onLine, with that file as its path.
 */
public class ComponentFileParser {

    public static List<ComponetListInfo> parse(List<ComponetListInfo> list, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return list;
        }
        for (ComponetListInfo info : list) {
            if (info.getPackageName() == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith(info.getPackageName())) {
                    info.setOnLine(true);
                    info.setFilePath(file.getAbsolutePath());
                    break;
                }
            }
        }
        return list;
    }
}
