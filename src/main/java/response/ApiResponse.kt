package response

import model.JsonModel

/** An API response: the JSON object the server answered. */
open class ApiResponse : JsonModel()
