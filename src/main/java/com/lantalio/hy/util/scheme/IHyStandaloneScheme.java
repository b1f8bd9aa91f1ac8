package com.lantalio.hy.util.scheme;

import java.util.List;

/**
 * Schemes of other apps that pages may open directly.
 */
public interface IHyStandaloneScheme {

    List<String> getSchemeList();
}
