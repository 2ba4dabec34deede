/*
 * Declares JSStoreMapper as a public class with no members of its own.
 */
package components.common.mapper;

public class JSStoreMapper {

}
