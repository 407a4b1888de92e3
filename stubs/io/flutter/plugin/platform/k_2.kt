// Stand-in for Flutter's embedding: the platform view registry, a factory per view type.
package io.flutter.plugin.platform

class k_2 {
    val factories = mutableMapOf<String, PlatformViewFactory>()

    fun a(viewType: String, factory: PlatformViewFactory) = factories.putIfAbsent(viewType, factory) == null
}
