package com.dortevo.smartyoutubetv2.common.prefs

import com.google.gson.reflect.TypeToken
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource

/**
 * Класс для десериализации списка источников из JSON
 */
class PluginSourceListType : TypeToken<List<PluginSource>>()
