package dorravik.dk.itnvision.dorravik.model;

/**
 * Reply of SaveWMSSignature. Callers only check it for null, so it has no fields: any JSON object,
 * {} included, parses into an instance, while an empty body, a primitive or a failed call gives
 * null.
 */
public class WMSSignature {
}
