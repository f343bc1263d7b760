namespace java com.dravetor.cannon

enum ItemStatus {
    FOUND = 0,
    NOT_FOUND = 1
}

/**
 * Keys of one query: fixed-size key sets, back to back, big-endian, fields in schema order.
 */
struct CannonRequest {
    1: required binary keys
}

/**
 * Values in request order, one fixed-size value set for each key (zero bytes for a key not found).
 */
struct CannonResponse {
    1: required binary values,
    2: required list<ItemStatus> valueStatuses
}

service Cannon {
    CannonResponse get(1: CannonRequest request)
}
