package unnamed;

/**
 * Marks a text source that the in-book search reads (Tokenizer). It has no members.
 */
interface SearchFlag {
}
