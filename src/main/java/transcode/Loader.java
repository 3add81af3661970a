package transcode;

import app.codec.Options;
import app.engine.Resource;

/**
 * Turns a loaded resource into another form (for example a drawable into bytes).
 */
public interface Loader {
    Resource transcodeResource(Resource resource, Options options);
}
