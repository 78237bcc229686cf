package core

/**
 * A feature module of the SDK (cards, in-app, ...).
 */
interface Module
