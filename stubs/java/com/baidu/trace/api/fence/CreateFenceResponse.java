// A plain stand-in for Baidu trace's CreateFenceResponse (only a callback parameter type here; nothing reads it).
package com.baidu.trace.api.fence;

public class CreateFenceResponse {
}
