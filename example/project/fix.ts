import { Square } from "./shapes";

const c = new Circle(1);
export { c };
