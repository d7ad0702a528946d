// Stand-in of the game server API: an entity reference, a type only here.
package com.hypixel.hytale.component;

public final class Ref<T> {
}
