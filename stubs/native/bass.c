/*
 * Stand-in for libbass, the closed audio library that the game engine plays its sound through.
 * It is not rebuilt here: this empty library only lets BaseActivity's System.loadLibrary("bass")
 * succeed.
 */
