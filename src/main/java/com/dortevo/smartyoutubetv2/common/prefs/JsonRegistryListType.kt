package com.dortevo.smartyoutubetv2.common.prefs

import com.google.gson.reflect.TypeToken
import com.dortevo.smartyoutubetv2.common.plugin.models.JsonRegistry

/**
 * Класс для десериализации списка реестров из JSON
 */
class JsonRegistryListType : TypeToken<List<JsonRegistry>>()
